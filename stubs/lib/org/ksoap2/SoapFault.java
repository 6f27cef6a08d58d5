// Replacement for ksoap2's SoapFault, written for this project: a SOAP Fault reply as an exception.
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {

	public String faultcode;
	public String faultstring;
	public String detail;

	public SoapFault(String faultcode, String faultstring, String detail) {
		super(faultstring);
		this.faultcode = faultcode;
		this.faultstring = faultstring;
		this.detail = detail;
	}
}
