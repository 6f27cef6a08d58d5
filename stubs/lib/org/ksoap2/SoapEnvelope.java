// Replacement for ksoap2's SoapEnvelope, written for this project from the app's calls:
// the SOAP version and the request/response bodies of one call.
package org.ksoap2;

import java.io.IOException;
import java.io.InputStream;

public abstract class SoapEnvelope {

	public static final int VER11 = 110;

	protected static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	protected static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
	protected static final String XSD = "http://www.w3.org/2001/XMLSchema";

	public int version;
	/** The body read from the reply: the response element as a SoapObject. */
	public Object bodyIn;
	/** The body to send, set by setOutputSoapObject. */
	public Object bodyOut;

	public SoapEnvelope(int version) {
		this.version = version;
	}

	/** The request document (UTF-8) built from bodyOut. */
	public abstract byte[] createRequest();

	/** Reads a reply into bodyIn; a SOAP Fault is thrown as a SoapFault. */
	public abstract void parseResponse(InputStream in) throws IOException;
}
