// Replacement for ksoap2's MarshalBase64, written for this project. The envelope here always
// writes byte[] values as base64 (xsd:base64Binary), so registering only keeps the callers' form.
package org.ksoap2.serialization;

public class MarshalBase64 {

	public void register(SoapSerializationEnvelope envelope) {
	}
}
