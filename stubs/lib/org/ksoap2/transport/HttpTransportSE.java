// Replacement for ksoap2's HttpTransportSE, written for this project: posts a SOAP 1.1 envelope
// over HttpURLConnection and reads the reply into the envelope.
package org.ksoap2.transport;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpTransportSE {

	/** Kept for the callers; this replacement keeps no request or response dumps. */
	public boolean debug;

	private final String url;
	private final int timeout;
	private HttpURLConnection connection;

	public HttpTransportSE(String url) {
		this(url, 20000);
	}

	/** timeout in ms, for connecting and for reading the reply */
	public HttpTransportSE(String url, int timeout) {
		this.url = url;
		this.timeout = timeout;
	}

	/**
	 * Sends the envelope's bodyOut and fills its bodyIn. A fault reply throws SoapFault; an
	 * unreachable server throws the connection's own exception (ConnectException, ...).
	 */
	public void call(String soapAction, SoapEnvelope envelope) throws IOException {
		byte[] request = envelope.createRequest();
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		connection = c;
		c.setConnectTimeout(timeout);
		c.setReadTimeout(timeout);
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		c.setRequestProperty("SOAPAction", "\"" + (soapAction == null ? "" : soapAction) + "\"");
		c.setFixedLengthStreamingMode(request.length);
		try (OutputStream os = c.getOutputStream()) {
			os.write(request);
		}
		int status = c.getResponseCode();
		InputStream is = status >= 400 ? c.getErrorStream() : c.getInputStream();
		if (is == null) throw new IOException("HTTP " + status + " " + c.getResponseMessage());
		byte[] reply;
		try (InputStream in = is) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0; ) bos.write(buf, 0, n);
			reply = bos.toByteArray();
		}
		if (status >= 400) {
			// a SOAP 1.1 fault comes with status 500; any other error body is reported by status
			try {
				envelope.parseResponse(new ByteArrayInputStream(reply));
			} catch (SoapFault f) {
				throw f;
			} catch (IOException ignored) {
			}
			throw new IOException("HTTP " + status + " " + c.getResponseMessage());
		}
		envelope.parseResponse(new ByteArrayInputStream(reply));
	}

	/** The connection of the last call (or a new, unopened one before any call). */
	public ServiceConnection getServiceConnection() throws IOException {
		final HttpURLConnection c = connection != null ? connection : (HttpURLConnection) new URL(url).openConnection();
		return c::disconnect;
	}
}
