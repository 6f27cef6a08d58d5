// Stand-in for the company's mail server (the SMTP server through which the company's server sends documents), which
// can't be had here: a message the server is asked to send is written instead as a plain MIME file (.eml) into a folder
// of its own, where it can be read: -Dstandin.correio, or else standin-correio-PORT in java.io.tmpdir (PORT the server's).
package standin.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.UUID;

public class Correio
{
	/** Where this server's messages go; set when it starts. */
	static File pasta;

	/** The mail folder of the stand-in server on that port: -Dstandin.correio, or else standin-correio-PORT in java.io.tmpdir. */
	public static File pasta(int porta)
	{
		String p = System.getProperty("standin.correio");
		return p != null ? new File(p) : new File(System.getProperty("java.io.tmpdir"), "standin-correio-" + porta);
	}

	/** Writes the message (a text, and the PDF attached under the name anexo) as the file nome in the folder. */
	static void enviar(String de, String para, String assunto, String texto, String anexo, byte[] pdf, String nome) throws IOException
	{
		String limite = "=_" + UUID.randomUUID(), nl = "\r\n";
		// a subject outside ASCII as an encoded word (RFC 2047)
		String s = assunto.chars().allMatch(c -> c < 128) ? assunto
				: "=?UTF-8?B?" + Base64.getEncoder().encodeToString(assunto.getBytes(StandardCharsets.UTF_8)) + "?=";
		String m = "From: " + de + nl + "To: " + para + nl + "Subject: " + s + nl
				+ "Date: " + DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now()) + nl + "MIME-Version: 1.0" + nl
				+ "Content-Type: multipart/mixed; boundary=\"" + limite + "\"" + nl + nl
				+ "--" + limite + nl + "Content-Type: text/plain; charset=UTF-8" + nl + "Content-Transfer-Encoding: 8bit" + nl + nl
				+ texto.replace("\n", nl) + nl
				+ "--" + limite + nl + "Content-Type: application/pdf; name=\"" + anexo + "\"" + nl
				+ "Content-Disposition: attachment; filename=\"" + anexo + "\"" + nl + "Content-Transfer-Encoding: base64" + nl + nl
				+ Base64.getMimeEncoder().encodeToString(pdf) + nl
				+ "--" + limite + "--" + nl;
		pasta.mkdirs();
		Files.write(new File(pasta, nome).toPath(), m.getBytes(StandardCharsets.UTF_8));
	}
}
