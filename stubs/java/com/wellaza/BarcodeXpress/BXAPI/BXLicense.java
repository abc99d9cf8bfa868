// Stand-in for the barcode SDK's licence holder (com.wellaza.BarcodeXpress.BXAPI.BXLicense), written
// for this project from BXAPI's calls; no registry serves it. It only carries the values BXAPI passes
// to the engine and verifies no key; the engine's check cannot run here (its native library is
// absent), so no licence passes.
package com.wellaza.BarcodeXpress.BXAPI;

import android.app.Application;

public class BXLicense {
	private final String m_oemKey;
	private final Application m_application;
	private final long[] m_solutionKey;

	public BXLicense(String oemKey, Application application, long[] solutionKey) {
		m_oemKey = oemKey;
		m_application = application;
		m_solutionKey = solutionKey;
	}

	public String getOEMKey() {
		return m_oemKey;
	}

	public Application getApplication() {
		return m_application;
	}

	public long[] getSolutionKey() {
		return m_solutionKey;
	}
}
