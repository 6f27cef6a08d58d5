// Replacement for ksoap2's SoapSerializationEnvelope, written for this project: writes the
// SOAP 1.1 request from a SoapObject and reads the reply into SoapObjects and SoapPrimitives.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.kobjects.base64.Base64;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

public class SoapSerializationEnvelope extends SoapEnvelope {

	/** Elements in the method's namespace, as .NET services expect. */
	public boolean dotNet;
	/** No xsi:type attributes on the arguments. */
	public boolean implicitTypes;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	/** The first property of the response element: a SoapPrimitive, or a SoapObject. */
	public Object getResponse() {
		if (bodyIn instanceof SoapObject && ((SoapObject) bodyIn).getPropertyCount() > 0) {
			return ((SoapObject) bodyIn).getProperty(0);
		}
		return null;
	}

	@Override
	public byte[] createRequest() {
		SoapObject body = (SoapObject) bodyOut;
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("<soap:Envelope xmlns:soap=\"").append(ENV).append("\" xmlns:xsi=\"").append(XSI)
				.append("\" xmlns:xsd=\"").append(XSD).append("\"><soap:Body>");
		// With dotNet the arguments take the method's namespace from the default namespace;
		// otherwise only the method element is qualified.
		String tag = dotNet ? body.name : "n0:" + body.name;
		sb.append('<').append(tag).append(dotNet ? " xmlns=\"" : " xmlns:n0=\"").append(escape(body.namespace)).append("\">");
		writeProperties(sb, body);
		sb.append("</").append(tag).append("></soap:Body></soap:Envelope>");
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}

	private void writeProperties(StringBuilder sb, SoapObject so) {
		for (int i = 0; i < so.getPropertyCount(); i++) {
			String n = so.names.get(i);
			Object v = so.values.get(i);
			if (v == null) {
				sb.append('<').append(n).append(" xsi:nil=\"true\"/>");
				continue;
			}
			sb.append('<').append(n);
			if (v instanceof SoapObject) {
				sb.append('>');
				writeProperties(sb, (SoapObject) v);
			} else {
				if (!implicitTypes) sb.append(" xsi:type=\"xsd:").append(xsdType(v)).append('"');
				sb.append('>').append(escape(v instanceof byte[] ? Base64.encode((byte[]) v) : v.toString()));
			}
			sb.append("</").append(n).append('>');
		}
	}

	private static String xsdType(Object v) {
		if (v instanceof byte[]) return "base64Binary";
		if (v instanceof Integer) return "int";
		if (v instanceof Long) return "long";
		if (v instanceof Boolean) return "boolean";
		if (v instanceof Double) return "double";
		if (v instanceof Float) return "float";
		return "string";
	}

	private static String escape(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				// kept as a reference, or the parser would turn "\r\n" into "\n"
				case '\r': sb.append("&#13;"); break;
				default:
					// characters XML 1.0 cannot carry are left out
					if (c >= 0x20 || c == '\t' || c == '\n') sb.append(c);
			}
		}
		return sb.toString();
	}

	@Override
	public void parseResponse(InputStream in) throws IOException {
		Element root;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			DocumentBuilder db = f.newDocumentBuilder();
			// errors are thrown, not also printed
			db.setErrorHandler(new DefaultHandler());
			root = db.parse(in).getDocumentElement();
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Resposta SOAP inválida: " + e.getMessage(), e);
		}
		Element body = child(root, "Body");
		Element first = body == null ? null : firstElement(body);
		if (first == null) throw new IOException("Resposta SOAP sem corpo");
		if ("Fault".equals(first.getLocalName()) && ENV.equals(first.getNamespaceURI())) {
			throw new SoapFault(text(child(first, "faultcode")), text(child(first, "faultstring")), text(child(first, "detail")));
		}
		bodyIn = toSoapObject(first);
	}

	private static SoapObject toSoapObject(Element e) {
		SoapObject so = new SoapObject(e.getNamespaceURI() == null ? "" : e.getNamespaceURI(), e.getLocalName());
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() != Node.ELEMENT_NODE) continue;
			Element c = (Element) n;
			String t = c.getTextContent();
			if (firstElement(c) != null || t.isEmpty() || "true".equals(c.getAttributeNS(XSI, "nil"))) {
				// nested content, and also an empty or nil element, which gives "anyType{}"
				so.add(c.getLocalName(), toSoapObject(c));
			} else {
				so.add(c.getLocalName(), new SoapPrimitive(t));
			}
		}
		return so;
	}

	private static Element firstElement(Element e) {
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) return (Element) n;
		}
		return null;
	}

	private static Element child(Element e, String localName) {
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && localName.equals(n.getLocalName())) return (Element) n;
		}
		return null;
	}

	private static String text(Element e) {
		return e == null ? "" : e.getTextContent();
	}
}
