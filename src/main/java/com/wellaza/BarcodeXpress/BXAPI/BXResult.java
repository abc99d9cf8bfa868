package com.wellaza.BarcodeXpress.BXAPI;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * BXResult is a class that holds information about the recognized barcodes within the captured frame.
 * <p>
 * Note: This class relies on information received from the native recognition library.
 */
@SuppressWarnings("unused")
public class BXResult implements Parcelable{

	/**
	 * Status of the barcode that has been successfully decoded.
	 */
	public static final int STATUS_DECODED = 0x00;
	
	/**
	 * Status of the barcode that has not been found. 
	 */
	public static final int STATUS_NO_BC_FOUND = 0x01;
	
	/**
	 * The license is invalid. 
	 */
	public static final int STATUS_INVALID_LICENSE = 0x02;
	
	/**
	 * Status of the barcode that is unsupported bit depth. 
	 */
	public static final int STATUS_UNSUPPORTED_BIT_DEPTH = 0x03;
	
	/**
	 * Status of the barcode that is blurred. 
	 */
	public static final int STATUS_BLURRED = 0x04;
	
	/**
	 * Exception during the barcode recognition process.
	 */
	public static final int STATUS_EXCEPTION = 0x05;
	
	/**
	 * Status of the barcode that is an unsupported barcode type.
	 */
	public static final int STATUS_UNSUPPORTED_BARCODE_TYPE = 0x06;
	
	private long m_barcodeType;
	private long m_confidence;
	private long m_decodingTime;
	
	/**
	 * Raw bytes containing the contents of the result.
	 */
	private byte[] m_valueData;

	/**
	 * The length of valueData.
	 */
	private Long m_valueLength;
	
	/**
	 * Index order is topLeft, bottomLeft, bottomRight, topRight, as set by the public constructor.
	 * The array has four slots, and any slot may be null.
	 */
	private BXResultIdentLocation m_ResultPoints[] = {null, null, null, null};

	private int m_resultStatus;
	private long m_binarizationTime;
	/**
	 * Android looks up this public static field by the name CREATOR to rebuild a BXResult from a
	 * Parcel, so the name must not change.
	 */
	public static final Parcelable.Creator<BXResult> CREATOR = new Parcelable.Creator<BXResult>() {

		@Override
		public BXResult createFromParcel(Parcel source) {
			return new BXResult(source);
		}

		@Override
		public BXResult[] newArray(int size) {
			return new BXResult[size];
		}
	};

	private String m_value;

	/**
	 * Constructor for the BXResult object.
	 */
	public BXResult(long decodingTime, 
					long barcodeType, 
					String value, 
					byte[] valueData, 
					long valueLength, 
					long confidence, 
					BXResultIdentLocation topLeft, 
					BXResultIdentLocation bottomLeft,
					BXResultIdentLocation bottomRight,
					BXResultIdentLocation topRight, 
					int resultStatus, long binarizationTime){
		m_decodingTime = decodingTime;
		m_barcodeType = barcodeType;
		m_value = value;
		m_valueData = valueData;
		m_valueLength = valueLength;
		m_confidence = confidence;
		m_ResultPoints[0] = topLeft;
		m_ResultPoints[1] = bottomLeft;
		m_ResultPoints[2] = bottomRight;
		m_ResultPoints[3] = topRight;
		m_resultStatus = resultStatus;
		m_binarizationTime = binarizationTime;
	}
	
	/**
	 * Fields are read in exactly the order writeToParcel writes them, and a change on one side
	 * must be mirrored on the other. m_binarizationTime is not in the parcel, so an unparcelled
	 * result reports 0.
	 */
	private BXResult(Parcel in) {		
		m_barcodeType = in.readLong();
		m_confidence = in.readLong();
		m_decodingTime = in.readLong();
		m_ResultPoints = in.createTypedArray(BXResultIdentLocation.CREATOR);
		m_resultStatus = in.readInt();
		m_value = in.readString();
		m_valueData = in.createByteArray();
		m_valueLength = in.readLong();
	}
	
	/**
	 * Get the barcode.
	 * @return Returns a long that contains the barcode type.
	 */
	public long getBarcodeType(){
		return m_barcodeType;
	}
	
	/**
	 * Gets the binarization time.
	 * @return Returns a long that contains the binarization time.
	 */
	public long getBinarizationTime(){
		return m_binarizationTime;
	}	
	
	/**
	 * Gets the barcode confidence.
	 * @return Returns a long that contains the barcode confidence.
	 */
	public long getConfidence(){
		return m_confidence;
	}
	
	/**
	 * Gets the barcodes data.
	 * @return Returns a String that contains the barcodes data.
	 */
	public String getDataString(){
		return m_value;
	}
	
	/**
	 * Gets the raw byte data of the result.
	 * This data may contain character data or raw binary data depending on the type of
	 * barcode read.
	 * @return Returns a byte array that contains the barcode's data.
	 */
	public byte[] getDataBytes(){
		// Returns the stored array itself, so changes made by the caller show through this result.
		return m_valueData;
	}	
	
	/**
	 * Gets the length of the barcode data.
	 * @return Returns a long that contains the length of the barcodes data.
	 */
	public Long getDataLength(){
		// Never null, because both constructors set it from a primitive long.
		return m_valueLength;
	}
	
	/**
	 * Gets the decoding time for the barcode.
	 * @return Returns a long that contains the decoding time.
	 */
	public long getDecodingTime() {
		
		return m_decodingTime;
	}
	
	/**
	 * Gets a list of the barcodes results points.
	 * @return Returns a list of result points for the barcode.
	 */
	public BXResultIdentLocation[] getResultPoints(){
		// Returns the internal array, not a copy; replacing an entry changes this result's
		// corners.
		return m_ResultPoints;
	}
	
	/**
	 * Gets the results status.
	 * @return Returns an int that contains the results status.
	 */
	public int getResultStatus(){
		return m_resultStatus;
	}
	
	/**
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order must mirror the BXResult(Parcel) constructor.
		dest.writeLong(m_barcodeType);
		dest.writeLong(m_confidence);
		dest.writeLong(m_decodingTime);
		dest.writeTypedArray(m_ResultPoints, 0);
		dest.writeInt(m_resultStatus);
		dest.writeString(m_value);
		dest.writeByteArray(m_valueData);
		dest.writeLong(m_valueLength);
		
	}


	/**
	 * @see android.os.Parcelable#describeContents()
	 */
	@Override
	public int describeContents() {
		// Zero because the parcel carries no file descriptors.
		return 0;
	}
}
