// Stand-in for the barcode SDK's result corner (com.wellaza.BarcodeXpress.BXAPI.BXResultIdentLocation),
// written for this project from BXResult's calls; no registry serves it. A point in the frame that
// travels in a Parcel.
package com.wellaza.BarcodeXpress.BXAPI;

import android.os.Parcel;
import android.os.Parcelable;

public class BXResultIdentLocation implements Parcelable {
	private final int m_x;
	private final int m_y;

	public static final Parcelable.Creator<BXResultIdentLocation> CREATOR = new Parcelable.Creator<BXResultIdentLocation>() {
		@Override
		public BXResultIdentLocation createFromParcel(Parcel source) {
			return new BXResultIdentLocation(source.readInt(), source.readInt());
		}

		@Override
		public BXResultIdentLocation[] newArray(int size) {
			return new BXResultIdentLocation[size];
		}
	};

	private BXResultIdentLocation(int x, int y) {
		m_x = x;
		m_y = y;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(m_x);
		dest.writeInt(m_y);
	}

	@Override
	public int describeContents() {
		return 0;
	}
}
