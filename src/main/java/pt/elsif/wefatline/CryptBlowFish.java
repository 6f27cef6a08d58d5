/*
 * Encrypts a string with Blowfish under a key taken from a seed string's bytes, pads it with ISO
 * 10126 random padding and returns Base64 text; decrypt reverses this. Both methods call
 * PRNGFixes.apply before creating a SecureRandom. Two static helpers convert bytes to uppercase
 * hex and back.
 */
package pt.elsif.wefatline;

import java.security.SecureRandom;

import org.spongycastle.crypto.CryptoException;
import org.spongycastle.crypto.engines.BlowfishEngine;
import org.spongycastle.crypto.paddings.ISO10126d2Padding;
import org.spongycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.util.encoders.Base64;

/**
 * Encrypt and decrypt string using Blowfish algorithm
 */

public class CryptBlowFish {
    /**
     * Digit table indexed by a nibble value from 0 to 15.
     */
    private static char[] hexArray = "0123456789ABCDEF".toCharArray();

    public static String encrypt(String clearText, String seed) throws Exception {
        PRNGFixes.apply();
        byte[] key=seed.getBytes();
        ISO10126d2Padding padding2 = new ISO10126d2Padding();

        padding2.init(new SecureRandom());

        padding2.addPadding(new byte[8],7);

        BlowfishEngine engine = new BlowfishEngine();
        PaddedBufferedBlockCipher cCipher = new PaddedBufferedBlockCipher(engine, padding2);

        // Key bytes come from seed.getBytes() in the platform default charset, so the decrypting
        // side must produce the same bytes from its seed.
        cCipher.init(true, new KeyParameter(key));
        byte[] input = clearText.getBytes();
        // The buffer is exactly the padded size: 3 input bytes give one 8-byte block, while 8
        // bytes give 16 because this padding always adds at least one byte. 8 encrypted bytes
        // become 12 Base64 characters.
        byte[] encrypted = new byte[cCipher.getOutputSize(input.length)];
        int n = cCipher.processBytes(input, 0, input.length, encrypted, 0);
        try {
            cCipher.doFinal(encrypted, n);
        } catch (CryptoException ce) {
            ce.printStackTrace();
            throw new Exception(ce.getMessage());
        }

        return new String(Base64.encode(encrypted));
    }

    /**
     * A text decryption method receiving the key and returning the plain text.
     */
    public static String decrypt(String notClearText, String seed) throws Exception {
        PRNGFixes.apply();

        ISO10126d2Padding padding2 = new ISO10126d2Padding();
        padding2.init(new SecureRandom());

        byte[] key=seed.getBytes();

        BlowfishEngine engine2 = new BlowfishEngine();
        PaddedBufferedBlockCipher cCipher2 = new PaddedBufferedBlockCipher(engine2, padding2);

        StringBuffer plainText = new StringBuffer();

        cCipher2.init(false, new KeyParameter(key));
        byte[] etext = Base64.decode(notClearText);
        // getOutputSize counts the padding, so ptext can be longer than the plaintext. For one
        // block holding "abc", doFinal writes 3 bytes and ptext[3..7] stay zero; the loop below
        // removes those zeros along with any NUL in the plaintext itself.
        byte[] ptext = new byte[cCipher2.getOutputSize(etext.length)];
        cCipher2.doFinal(ptext, cCipher2.processBytes(etext, 0, etext.length, ptext, 0));

        String tempor = new String(ptext);

        // Drop NUL characters left over in the output buffer
        for (int i2 = 0; i2 < tempor.length(); i2++) {
            char cur = tempor.charAt(i2);
            if ((int) cur != 0) {
                plainText.append(cur);
            }
        }

        return plainText.toString();
    }

    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking with 0xFF stops sign extension, so byte -1 becomes 255 and prints as "FF".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static byte[] HexToBytes(String Hex) {
        int len = Hex.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // Each character pair forms one byte: "3F" gives 3<<4 + 15 = 63. With an odd length,
            // charAt(i+1) throws StringIndexOutOfBoundsException on the last lone digit.
            data[i / 2] = (byte) ((Character.digit(Hex.charAt(i), 16) << 4)
                    + Character.digit(Hex.charAt(i+1), 16));
        }
        return data;
    }

}
