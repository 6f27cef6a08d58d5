/*
 * Wraps RSA encryption and decryption using key parts held in static strings shared by every
 * instance. A constructor call that finds any part empty reads eight parts from the NK_CRY table
 * of the config database, Blowfish-decrypts them with the device id, and keeps them as Base64
 * text. Later instances reuse those parts until ClearKeys empties them. Encripta builds a public
 * key from the modulus and exponent and returns Base64 ciphertext, while Desencripta builds a CRT
 * private key from all eight parts and returns UTF-8 text. Both return an empty string on failure
 * instead of throwing.
 */
package pt.elsif.wefatline;

import android.content.Context;
import android.database.Cursor;
import android.util.Base64;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class CEncripta
{
    /**
     * These fields are static, so the loaded parts are shared by all instances and last until
     * ClearKeys; after loading they must hold Base64 text, because getPrivate and getPublic decode
     * them.
     */
    private static String m_mod = "";
    private static String m_exponent = "";
    private static String m_P = "";
    private static String m_Q = "";
    private static String m_DP = "";
    private static String m_DQ = "";
    private static String m_InverseQ = "";
    private static String m_D = "";

    public CEncripta(Context ctx)
    {
        // The database is read when at least one part is empty; once all eight are set, new
        // instances skip it entirely.
        if ("".equals(m_mod) || "".equals(m_exponent) || "".equals(m_P) || "".equals(m_Q) || "".equals(m_DP) || "".equals(m_DQ) || "".equals(m_InverseQ) || "".equals(m_D))
        {
            try
            {
                DB_Config m_db = new DB_Config(ctx, MainMod.DB_ConfigName);
                m_db.open();

                String sSQL = "Select par1, par2, par3, par4, par5, par6, par7, par8 from NK_CRY";

                Cursor C_String = m_db.Query(sSQL);
                // Only the first row of NK_CRY is used; with no rows every part stays empty and
                // the length check below skips decryption.
                if (C_String.moveToNext())
                {
                    m_mod = C_String.getString(C_String.getColumnIndex("par1"));
                    m_exponent = C_String.getString(C_String.getColumnIndex("par2"));
                    m_P = C_String.getString(C_String.getColumnIndex("par3"));
                    m_Q = C_String.getString(C_String.getColumnIndex("par4"));
                    m_DP = C_String.getString(C_String.getColumnIndex("par5"));
                    m_DQ = C_String.getString(C_String.getColumnIndex("par6"));
                    m_InverseQ = C_String.getString(C_String.getColumnIndex("par7"));
                    m_D = C_String.getString(C_String.getColumnIndex("par8"));
                }
                C_String.close();
                m_db.close();

                // Stored key parts are Blowfish-encrypted with the device id
                String k = MainMod.Device_ID;

                // Decryption runs only when all eight values are non-empty; otherwise the values
                // read are kept as they are, and since one is empty the next constructor retries.
                // A null column makes length() throw, which is caught below.
                if (m_mod.length() != 0 && m_exponent.length() != 0 && m_P.length() != 0 && m_Q.length() != 0 && m_DP.length() != 0 && m_DQ.length() != 0 && m_InverseQ.length() != 0 && m_D.length() != 0)
                {
                    m_mod = CryptBlowFish.decrypt(m_mod, k);
                    m_exponent = CryptBlowFish.decrypt(m_exponent, k);
                    m_P = CryptBlowFish.decrypt(m_P, k);
                    m_Q = CryptBlowFish.decrypt(m_Q, k);
                    m_DP = CryptBlowFish.decrypt(m_DP, k);
                    m_DQ = CryptBlowFish.decrypt(m_DQ, k);
                    m_InverseQ = CryptBlowFish.decrypt(m_InverseQ, k);
                    m_D = CryptBlowFish.decrypt(m_D, k);
                }
            }
            catch (Exception ignored)
            {
                // Any failure while reading or decrypting empties every part, so the next instance
                // starts the load again.
                ClearKeys();
            }
        }
    }

    /**
     * Rebuilds the private key in CRT form; each part is Base64-decoded and read with signum 1 as
     * an unsigned big-endian number, so a high first byte is not taken as negative.
     */
    private PrivateKey getPrivate() throws Exception
    {
        byte[] modulus = Base64.decode(m_mod, Base64.DEFAULT);
        byte[] exponent = Base64.decode(m_exponent, Base64.DEFAULT);

        byte[] prime_p = Base64.decode(m_P, Base64.DEFAULT);
        byte[] prime_q = Base64.decode(m_Q, Base64.DEFAULT);
        byte[] prime_exp_p = Base64.decode(m_DP, Base64.DEFAULT);
        byte[] prime_exp_q = Base64.decode(m_DQ, Base64.DEFAULT);
        byte[] crt_coefficient = Base64.decode(m_InverseQ, Base64.DEFAULT);
        byte[] private_exponent = Base64.decode(m_D, Base64.DEFAULT);


        BigInteger N = new BigInteger(1, modulus);
        BigInteger npublic = new BigInteger(1, exponent);

        BigInteger prim_p = new BigInteger(1, prime_p);
        BigInteger prim_q = new BigInteger(1, prime_q);
        BigInteger prim_ep = new BigInteger(1, prime_exp_p);
        BigInteger prim_eq = new BigInteger(1, prime_exp_q);
        BigInteger crt_c = new BigInteger(1, crt_coefficient);
        BigInteger priv_exp = new BigInteger(1, private_exponent);

        // The argument order follows RSAPrivateCrtKeySpec: modulus, public exponent, private
        // exponent, p, q, the two prime exponents, then the CRT coefficient.
        RSAPrivateCrtKeySpec keySpec = new RSAPrivateCrtKeySpec(N, npublic, priv_exp, prim_p, prim_q, prim_ep, prim_eq, crt_c);

        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PrivateKey privkey = keyFactory.generatePrivate(keySpec);

        return privkey;
    }

    /**
     * Returns null if Base64 decoding throws; cipher.init in Encrypt then fails, and the caught
     * exception leaves its result empty.
     */
    private PublicKey getPublic() throws NoSuchAlgorithmException, InvalidKeySpecException
    {
        byte[] modulus;
        byte[] exponent;
        try
        {
            modulus = Base64.decode(m_mod, Base64.DEFAULT);
            exponent = Base64.decode(m_exponent, Base64.DEFAULT);
        }
        catch (Exception e)
        {
            return null;
        }

        BigInteger N = new BigInteger(1, modulus);
        BigInteger npublic = new BigInteger(1, exponent);

        RSAPublicKeySpec keySpec = new RSAPublicKeySpec(N, npublic);

        KeyFactory fact = KeyFactory.getInstance("RSA");
        PublicKey pubk = fact.generatePublic(keySpec);

        return pubk;
    }

    /**
     * Expects Base64 ciphertext made with the matching public key; any failure yields an empty
     * string rather than an exception.
     */
    public String Desencripta(String p_source)
    {
        try
        {
            return Decrypt(p_source);
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        catch (NoSuchPaddingException e)
        {
            e.printStackTrace();
        }
        catch (InvalidKeyException e)
        {
            e.printStackTrace();
        }
        catch (IllegalBlockSizeException e)
        {
            e.printStackTrace();
        }
        catch (BadPaddingException e)
        {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * The result is Base64.DEFAULT text, which includes line breaks, and it is empty on any
     * failure.
     */
    public String Encripta(String p_source)
    {
        try
        {
            return Encrypt(p_source);
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        catch (NoSuchPaddingException e)
        {
            e.printStackTrace();
        }
        catch (InvalidKeyException e)
        {
            e.printStackTrace();
        }
        catch (IllegalBlockSizeException e)
        {
            e.printStackTrace();
        }
        catch (BadPaddingException e)
        {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Empties all eight static parts; the next CEncripta constructed reloads them from the
     * database.
     */
    public static void ClearKeys()
    {
        m_mod = "";
        m_exponent = "";
        m_P = "";
        m_Q = "";
        m_DP = "";
        m_DQ = "";
        m_InverseQ = "";
        m_D = "";
    }

    private String Encrypt(String source) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException
    {
        String result = "";
        try
        {
            PublicKey publicKey = getPublic();

            // With PKCS#1 v1.5 padding, one block carries at most the key size in bytes minus 11,
            // so a 1024-bit key takes at most 117 input bytes; longer input makes doFinal throw
            // and the result stay empty.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);

            // getBytes() uses the default charset, which is UTF-8 on Android, matching the UTF-8
            // decoding in Decrypt.
            byte[] cipherData = cipher.doFinal(source.getBytes());
            result = Base64.encodeToString(cipherData, Base64.DEFAULT);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

    private String Decrypt(String source) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException
    {
        String result = "";
        try
        {
            PrivateKey privatekey = getPrivate();

            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, privatekey);

            // Only a single RSA block is decrypted, so the input must be exactly one ciphertext
            // made by Encrypt with the same modulus.
            byte[] plainData = cipher.doFinal(Base64.decode(source, Base64.DEFAULT));

            result = new String(plainData, "UTF-8");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }
}
