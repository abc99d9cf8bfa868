package com.wellaza.BarcodeXpress.BXAPI;

/**
 * Contains the constants that describe the barcode types. 
 */
public class BXTypeConstants {

	/**
	 * Indicates "no barcode" type.
	 */
	public static final long UnknownBarcodeType = 0x00000000L; 

	/**
	 * Industrial 2 of 5 (no start or stop characters).
	 */
	public static final long Industry2of5BarcodeType = 0x00000001L;

	/**
	 * Interleaved 2 of 5.
	 */
	public static final long Interleaved2of5BarcodeType = 0x00000002L; 

	/**
	 * IATA 2 of 5.
	 */
	public static final long IATA2of5BarcodeType = 0x00000004L; 

	/**
	 * Data Logic's 2 of 5.
	 */
	public static final long DataLogic2of5BarcodeType = 0x00000008L; 

	/**
	 * Inverted 2 of 5.
	 */
	public static final long Inverted2of5BarcodeType = 0x00000010L; 

	/**
	 * BCD Matrix.
	 */
	public static final long BCDMatrixBarcodeType = 0x00000020L;

	/**
	 * Matrix 2 of 5.
	 */
	public static final long Matrix2of5BarcodeType = 0x00000040L;

	/**
	 * Italian postal code format, Codice 32.
	 */
	public static final long Code32BarcodeType = 0x00000080L;

	/**
	 * CODE_39.
	 */
	public static final long Code39BarcodeType = 0x00000100L;

	/**
	 * Codabar.
	 */
	public static final long CodabarBarcodeType = 0x00000200L;

	/**
	 * Code 93.
	 */
	public static final long Code93BarcodeType = 0x00000400L;

	/**
	 * Code 128.
	 */
	public static final long Code128BarcodeType = 0x00000800L;

	/**
	 * European Article Numbering 13.
	 */
	public static final long EAN13BarcodeType = 0x00001000L;

	/**
	 * European Article Numbering 8.
	 */
	public static final long EAN8BarcodeType = 0x00002000L;

	/**
	 * Uniform Product Code A.
	 */
	public static final long UPCABarcodeType = 0x00004000L;

	/**
	 * Uniform Product Code E.
	 */
	public static final long UPCEBarcodeType = 0x00008000L;

	/**
	 * Bookland Add 5.
	 */
	public static final long Add5BarcodeType = 0x00010000L;

	/**
	 * Bookland Add 2.
	 */
	public static final long Add2BarcodeType = 0x00020000L;

	/**
	 * European Article Numbering 128.
	 */
	public static final long EAN128BarcodeType = 0x00040000L;

	/**
	 * PatchCode Barcode type.
	 */
	public static final long PatchCodeBarcodeType = 0x00080000L;

	/**
	 * Postal Numeric Establishment Code On Technology barcodes.
	 */
	public static final long PostNetBarcodeType = 0x00100000L;

	/**
	 * PDF417 stacked barcode.
	 */
	public static final long PDF417BarcodeType = 0x00200000L;

	/**
	 * DataMatrix barcode.
	 */
	public static final long DataMatrixBarcodeType = 0x00400000L;

	/**
	 * Code 39 Extended (no start or stop characters).
	 */
	public static final long Code39ExtendedBarcodeType = 0x00800000L;

	/**
	 * Code 93_EX (Code 93 Extended).
	 */
	public static final long Code93ExtendedBarcodeType = 0x01000000L;

	/**
	 * QRCodes.
	 */
	public static final long QRCodeBarcodeType = 0x02000000L;

	/**
	 * Intelligent Mail Barcode, replaces POSTNET.
	 */
	public static final long IntelligentMailBarcodeType = 0x04000000L; 

	/**
	 * Royal Post Code Barcode.
	 */
	public static final long RoyalPost4StateBarcodeType = 0x08000000L;

	/**
	 * Australian Post Barcode.
	 */
	public static final long AustralianPost4StateBarcodeType = 0x10000000L;

	/**
	 * Two-dimensional square type barcode, which may include multiple area recognition.
	 */
	public static final long AztecBarcodeType = 0x20000000L;

	/**
	 * GS1 Data Bar (RSS).
	 */
	public static final long GS1DataBarType = 0x40000000L; 
	
	/**
	 * All 2 width barcode types.
	 */
	public static final long TwoWidthBarcodeType=(Industry2of5BarcodeType | Interleaved2of5BarcodeType | IATA2of5BarcodeType | 
											  DataLogic2of5BarcodeType | Inverted2of5BarcodeType | BCDMatrixBarcodeType | 
											  Matrix2of5BarcodeType | Code32BarcodeType | Code39BarcodeType | 
											  CodabarBarcodeType | Code39ExtendedBarcodeType);

    /**
     * Common 1D barcode types.
     */
    public static final long Common1DMobileBarcodeTypes=(Code39BarcodeType|Code128BarcodeType|EAN13BarcodeType|EAN8BarcodeType|UPCABarcodeType|UPCEBarcodeType|Code39ExtendedBarcodeType);
	
	/**
	 * All 4 width barcodes types.
	 */
	public static final long FourWidthBarcodeType=(Code93BarcodeType | Code128BarcodeType | EAN13BarcodeType | EAN8BarcodeType | 
											  UPCABarcodeType | UPCEBarcodeType | Add5BarcodeType | Add2BarcodeType | 
											  EAN128BarcodeType | Code93ExtendedBarcodeType);
	
	/**
	 * All 1D barcodes.
	 */
	public static final long All1DBarcodesType=(TwoWidthBarcodeType | FourWidthBarcodeType);
	 
	/**
	 * All available barcodes in the library.
	 */
	public static final long AllBarcodeTypes=(All1DBarcodesType | PatchCodeBarcodeType | PostNetBarcodeType | 
											  PDF417BarcodeType | DataMatrixBarcodeType | QRCodeBarcodeType | 
											  IntelligentMailBarcodeType | RoyalPost4StateBarcodeType | 
											  AustralianPost4StateBarcodeType | AztecBarcodeType | GS1DataBarType);
	
	/**
	 * All mobile barcode types.
	 */
	public static final long CommonMobileBarcodeTypes=(QRCodeBarcodeType | Common1DMobileBarcodeTypes | GS1DataBarType);
	
	/**
	 * Gets a human-readable name for the barcode type described by the argument.
	 * @param type barcode type.
	 * @return String represents the human-readable name for the barcode type.
	 */
	public static String toString(long type) {
		// Only the low 32 bits of type are compared. Every constant fits in bits 0 to 30, so the
		// cast keeps them intact and positive, but a value with higher bits set is matched by its
		// low bits alone. Case labels must be distinct, so a new mask equal to an existing value
		// cannot be added as a case.
		switch ((int)type)
		{
			// Zero means no type bit is set. Its name differs from the default text "Unknown
			// Barcode Type", so callers comparing strings can tell the two apart.
			case (int)UnknownBarcodeType: return "UnknownBarcodeType";
			case (int)Industry2of5BarcodeType: return "Industry2of5BarcodeType";
			case (int)Interleaved2of5BarcodeType: return "Interleaved2of5BarcodeType";
			case (int)IATA2of5BarcodeType: return "IATA2of5BarcodeType";
			case (int)DataLogic2of5BarcodeType: return "DataLogic2of5BarcodeType";
			case (int)Inverted2of5BarcodeType: return "Inverted2of5BarcodeType";
			case (int)BCDMatrixBarcodeType: return "BCDMatrixBarcodeType";
			case (int)Matrix2of5BarcodeType: return "Matrix2of5BarcodeType";
			case (int)Code32BarcodeType: return "Code32BarcodeType";
			// Code 39 and Code 39 Extended both map to CODE_39, so the string cannot distinguish
			// them; compare the numeric type instead.
			case (int)Code39BarcodeType: return "CODE_39";
			case (int)CodabarBarcodeType: return "CodabarBarcodeType";
			case (int)Code93BarcodeType: return "Code93BarcodeType";
			case (int)Code128BarcodeType: return "CODE_128";
			case (int)EAN13BarcodeType: return "EAN_13";
			case (int)EAN8BarcodeType: return "EAN_8";
			case (int)UPCABarcodeType: return "UPC_A";
			case (int)UPCEBarcodeType: return "UPC_E";
			case (int)Add5BarcodeType: return "Add5BarcodeType";
			case (int)Add2BarcodeType: return "Add2BarcodeType";
			case (int)EAN128BarcodeType: return "EAN128BarcodeType";
			case (int)PatchCodeBarcodeType: return "PatchCodeBarcodeType";
			case (int)PostNetBarcodeType: return "PostNetBarcodeType";
			case (int)PDF417BarcodeType: return "PDF417BarcodeType";
			case (int)DataMatrixBarcodeType: return "DataMatrixBarcodeType";
			case (int)Code39ExtendedBarcodeType: return "CODE_39";
			// Mask cases match only the exact combined value. CommonMobileBarcodeTypes is
			// 0x4280F900. Any other combination, such as Code39BarcodeType | Code128BarcodeType =
			// 0x900, falls to the default.
			case (int)CommonMobileBarcodeTypes: return "CommonMobileBarcodeTypes";
			// TwoWidthBarcodeType is 0x8003FF: bits 0 to 9 plus the Code 39 Extended bit.
			case (int)TwoWidthBarcodeType: return "TwoWidthBarcodeType";
            case (int)Common1DMobileBarcodeTypes: return "Common1DMobileBarcodeTypes";
			case (int)Code93ExtendedBarcodeType: return "Code93ExtendedBarcodeType";
			case (int)FourWidthBarcodeType: return "FourWidthBarcodeType";
			// All1DBarcodesType is 0x187FFFF, the union of TwoWidthBarcodeType (0x8003FF) and
			// FourWidthBarcodeType (0x107FC00), whose bits do not overlap.
			case (int)All1DBarcodesType: return "All1DBarcodesType";
			case (int)QRCodeBarcodeType: return "QR_CODE";
			case (int)IntelligentMailBarcodeType: return "IntelligentMailBarcodeType";
			case (int)RoyalPost4StateBarcodeType: return "RoyalPost4StateBarcodeType";
			case (int)AustralianPost4StateBarcodeType: return "AustralianPost4StateBarcodeType";
			case (int)AztecBarcodeType: return "AztecBarcodeType";
			// AllBarcodeTypes is 0x7FFFFFFF, every bit from 0 to 30, which is still a positive int
			// after the cast.
			case (int)AllBarcodeTypes: return "AllBarcodeTypes";
			// The name uses spaces, unlike most other names here, so it does not follow the
			// constant's identifier.
			case (int)GS1DataBarType: return "GS1 Data Bar";
			default: return "Unknown Barcode Type";	
		}
	}
}
