package it.ixtenex.exhibitions.service;

import java.io.InputStream;

/**
 * Provide csv data stream
 */
interface DataProvider {
	/**
	 * May throw on any fetch failure; close is called after every attempt, even a failed one.
	 */
	InputStream obtainData() throws Exception;
	void close();
}
