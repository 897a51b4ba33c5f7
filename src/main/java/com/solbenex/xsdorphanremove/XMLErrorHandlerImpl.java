/*
 * Receives Xerces reports during schema loading, logs each one with its domain, key and exception,
 * and counts them by severity. Main.load checks hasErrors after loading, so errors and fatal
 * errors fail the load, while warnings are only logged.
 */
package com.solbenex.xsdorphanremove;

import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.parser.XMLErrorHandler;
import org.apache.xerces.xni.parser.XMLParseException;

public class XMLErrorHandlerImpl implements XMLErrorHandler {

	private int warningCount = 0;
	private int errorCount = 0;
	private int fatalErrorCount = 0;

	public int getWarningCount() {
		return warningCount;
	}

	public int getErrorCount() {
		return errorCount;
	}

	public int getFatalErrorCount() {
		return fatalErrorCount;
	}

	public boolean hasWarnings() {
		return warningCount > 0;
	}

	public boolean hasErrors() {
		return (errorCount + fatalErrorCount) > 0;
	}

	public void warning(String domain, String key, XMLParseException exception)
			throws XNIException {
		Log.warn("Parser warning: domain=" + domain + " key=" + key
				+ " exception=" + exception);
		warningCount++;
	}

	/**
	 * Returning without throwing lets the loader go on to later reports. The count is what
	 * hasErrors reads.
	 */
	public void error(String domain, String key, XMLParseException exception)
			throws XNIException {
		Log.error("Parser error: domain=" + domain + " key=" + key
				+ " exception=" + exception);
		errorCount++;
	}

	public void fatalError(String domain, String key,
			XMLParseException exception) throws XNIException {
		Log.error("Parser fatal-error: domain=" + domain + " key=" + key
				+ " exception=" + exception);
		fatalErrorCount++;
	}

}
