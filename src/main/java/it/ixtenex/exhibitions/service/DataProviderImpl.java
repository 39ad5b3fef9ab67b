/*
 * Supplies the raw CSV stream for the import and keeps a reference so close can release it later.
 */
package it.ixtenex.exhibitions.service;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Opens the exhibitions CSV at the address (http: or file:) held by the Java system property
 * exhibitions.data.url; with the property unset, obtainData throws.
 */
class DataProviderImpl implements DataProvider {

	static final String DATA_URL_PROPERTY = "exhibitions.data.url";

	private InputStream mInputStream;

	@Override
	public InputStream obtainData() throws Exception {
		String address = System.getProperty(DATA_URL_PROPERTY);
		if (address == null) {
			throw new IOException(DATA_URL_PROPERTY + " is not set");
		}
		// The property is read on every call, so a change takes effect at the next download.
		mInputStream = new URL(address).openStream();
		return mInputStream;
	}

	@Override
	public void close() {
		if (mInputStream != null) {
			try {
				mInputStream.close();
			} catch (IOException e) {
				// nothing left to release
			}
			// Clearing the field makes a second close a no-op.
			mInputStream = null;
		}
	}
}
