/*
 * Reads settings from a string that is Base64 text wrapping an XML document, and returns field
 * values from it, decrypting fields marked as encrypted. Init must return true before getValue is
 * called. Init parses the XML and keeps the elements named by the base name given to the
 * constructor, and getValue searches the children of the first of them. Encrypted values are
 * Base64 AES-CBC ciphertext whose key and IV both come from the element's own tag name through
 * getKeyBytes. The encrypt helpers mirror the decrypt path.
 */
package pt.elsif.wefatline;

import android.util.Base64;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class QRCodeConfig 
{
	/**
	 * Elements named m_base_name from the last parse; getValue needs Init to have returned true,
	 * because otherwise this is null or empty and item(0) fails.
	 */
	NodeList m_lst;
	String m_base_name;

	public QRCodeConfig(String base_name) {

		m_base_name = base_name;
	}

    /**
     * Returns true only when decoding and parsing succeed and at least one element named
     * m_base_name exists; any exception is printed and yields false.
     */
    public boolean Init(String config)
    {
		boolean ret = false;

        try
        {
            byte[] encdata;

            encdata = Base64.decode(config, Base64.DEFAULT);

            String xml = new String(encdata, characterEncoding);
            InputSource is = new InputSource();
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = null;
            try
            {
                db = factory.newDocumentBuilder();

            } catch (ParserConfigurationException e)
            {
                // If no builder can be made, db stays null and its next use throws, which the
                // outer catch reports as false.
                e.printStackTrace();
            }
            is.setCharacterStream(new StringReader(xml));
            // external entities are never resolved
            db.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            Document doc = db.parse(is);
            NodeList nodeList = doc.getElementsByTagName(m_base_name);
            if (nodeList.getLength() != 0)
                ret = true;

            // Stored even when empty, so a lookup that finds nothing replaces any list from an
            // earlier Init.
            m_lst = nodeList;
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return ret;

    }

    /**
     * Compares child tag names case-insensitively and uses the first match. With enc="1" it
     * returns the decrypted text, otherwise the plain text content; for example field "Port"
     * matches <port>8080</port> and returns "8080". No match gives an empty string.
     */
    public String getValue(String field)
    {
        NodeList lstNodes = m_lst.item(0).getChildNodes();
        String val = "";
        String valtag = "";

        lblLOOPFARM: for (int t = 0; t < lstNodes.getLength(); t++) {
            Node switchNode = lstNodes.item(t);
            String tagname = switchNode.getNodeName();

            try {
                if (tagname.toLowerCase().equals(field.toLowerCase())) {
                    valtag = tagname;
                    val = switchNode.getTextContent();
                    // A decryption failure is caught below; it clears val and the loop goes on, so
                    // the result is empty unless a later sibling also matches.
                    if (switchNode.getAttributes().getNamedItem("enc") != null && switchNode.getAttributes().getNamedItem("enc").getNodeValue().equals("1")) {
                        // The tag name as written in the XML, not the caller's field text, is the
                        // key, so its case matters here even though matching ignores case.
                        String res = decrypt(val, valtag);

                        return res;
                    } else {
                        break lblLOOPFARM;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                val = "";
            }

        }
        return val;
    }

    /**
     * Reverse of decrypt(String, String): UTF-8 bytes, then AES-CBC with the key bytes as both key
     * and IV, then Base64 without line breaks.
     */
    private String encrypt( String data, String secretKey )
            throws UnsupportedEncodingException,
            InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidAlgorithmParameterException, IllegalBlockSizeException,
            BadPaddingException, UnsupportedEncodingException
    {
        byte[] dataInBytes = data.getBytes(characterEncoding);

        byte[] secretKeyInBytes = getKeyBytes(secretKey);

        byte[] encryptedbytes = encrypt(dataInBytes, secretKeyInBytes, secretKeyInBytes);

        return Base64.encodeToString(encryptedbytes, Base64.NO_WRAP);
    }

    private String decrypt(String encryptedData, String secretKey)
            throws KeyException, GeneralSecurityException,
            GeneralSecurityException, InvalidAlgorithmParameterException,
            IllegalBlockSizeException, BadPaddingException, IOException
    {
        byte[] dataInBytes = Base64.decode(encryptedData, Base64.DEFAULT);
        byte[] secretKeyInBytes = getKeyBytes( secretKey );

        // The same 16 key bytes serve as the IV; CBC needs a 16-byte IV, which getKeyBytes always
        // supplies.
        byte[] decrypted = decrypt(dataInBytes, secretKeyInBytes, secretKeyInBytes );

        return new String( decrypted, characterEncoding );
    }

    private byte[] decrypt(byte[] encryptedData, byte[] keyBytes, byte[] ivBytes)
            throws NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException,
            InvalidAlgorithmParameterException, IllegalBlockSizeException,
            BadPaddingException
    {
        // Because of PKCS5 padding, a wrong key usually fails here with BadPaddingException rather
        // than returning wrong text.
        Cipher cipher = Cipher.getInstance(cipherTransformation);
        SecretKeySpec key = new SecretKeySpec(keyBytes, aesEncryptionAlgorithm);
        cipher.init( Cipher.DECRYPT_MODE, key, new IvParameterSpec(ivBytes));
        return cipher.doFinal(encryptedData);
    }

    private byte[] encrypt(byte[] plainTextBytes, byte[] keyBytes, byte[] ivBytes)
            throws NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException,
            InvalidAlgorithmParameterException, IllegalBlockSizeException,
            BadPaddingException
    {
        Cipher cipher = Cipher.getInstance(cipherTransformation);
        SecretKeySpec key = new SecretKeySpec(keyBytes, aesEncryptionAlgorithm);
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(ivBytes));
        return cipher.doFinal(plainTextBytes);
    }

    /**
     * Truncates or zero-pads the UTF-8 bytes of the key to exactly 16, giving an AES-128 key: a
     * 3-byte name is followed by 13 zero bytes, and a 20-byte name keeps its first 16.
     */
    private byte[] getKeyBytes( String key ) throws UnsupportedEncodingException
    {
        byte[] keyBytes = new byte[16];
        byte[] parameterKeyBytes = key.getBytes(characterEncoding);
        System.arraycopy(parameterKeyBytes, 0, keyBytes, 0, Math.min(parameterKeyBytes.length, keyBytes.length));
        return keyBytes;
    }

    private final String characterEncoding = "UTF-8";
    private final String cipherTransformation = "AES/CBC/PKCS5Padding";
    private final String aesEncryptionAlgorithm = "AES";

}
