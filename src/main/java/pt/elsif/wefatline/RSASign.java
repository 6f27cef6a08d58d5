/*
 * Signs text and verifies signatures with SHA1withRSA, using one RSA key held in static fields
 * shared by all instances. The first constructor call that finds any part empty reads eight
 * encrypted parts from the NK table of the config database. It decrypts each part with
 * CryptBlowFish keyed by MainMod.Device_ID and caches the results; later instances reuse them
 * until ClearKeys empties them. getPrivate and getPublic rebuild keys from the Base64 parts on
 * every call. Text is encoded as Windows-1252 before hashing, and signatures travel as Base64
 * without line breaks.
 */
package pt.elsif.wefatline;

import android.content.Context;
import android.database.Cursor;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.NoSuchPaddingException;

public class RSASign {

	public static final int Hash_Control = 1;
	
	/**
	 * Base64 RSA parameters, in order: modulus, public exponent, primes P and Q, CRT exponents DP
	 * and DQ, Q inverse, private exponent D. An empty string means not loaded.
	 */
	private static String m_mod = "";
	private static String m_exponent = "";
	private static String m_P = "";
	private static String m_Q = "";
	private static String m_DP = "";
	private static String m_DQ = "";
	private static String m_InverseQ = "";
	private static String m_D = "";
	
	/**
	 * Makes the next constructor call reload every part from the database.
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
	
	public RSASign(Context appcontext)
	{
		// A single empty part triggers a reload of all eight.
		if (m_mod.equals("") || m_exponent.equals("") || m_P.equals("") || m_Q.equals("") || m_DP.equals("") || m_DQ.equals("") || m_InverseQ.equals("") || m_D.equals(""))
		{
			// Any exception inside, from the query or from a decryption, clears every part, so no
			// half-decrypted key is kept and the next instance tries again.
			try
			{
				DB_Config db_config = new DB_Config(appcontext, MainMod.DB_ConfigName);
				db_config.open();
				Cursor c = db_config.Query("Select par1, par2, par3, par4, par5, par6, par7, par8 from NK");
				// Only the first row is read; an empty table leaves the parts empty and nothing is
				// decrypted.
				if (c.moveToNext())
				{
					m_mod = c.getString(c.getColumnIndex("par1"));
					m_exponent = c.getString(c.getColumnIndex("par2"));
					m_P = c.getString(c.getColumnIndex("par3"));
					m_Q = c.getString(c.getColumnIndex("par4"));
					m_DP = c.getString(c.getColumnIndex("par5"));
					m_DQ = c.getString(c.getColumnIndex("par6"));
					m_InverseQ = c.getString(c.getColumnIndex("par7"));
					m_D = c.getString(c.getColumnIndex("par8"));
				}
				c.close();
				db_config.close();
				String extra_key = MainMod.Device_ID;
				
				boolean proceed = false;
				// Decryption runs only when all eight parts were read non-empty; otherwise the
				// parts stay as stored.
				if (m_mod.length() != 0 && m_exponent.length() != 0 && m_P.length() != 0 && m_Q.length() != 0 && m_DP.length() != 0 && m_DQ.length() != 0 && m_InverseQ.length() != 0 && m_D.length() != 0)
				{
					proceed = true;
				}
				if (proceed)
				{
					m_mod = CryptBlowFish.decrypt(m_mod, extra_key);
					m_exponent = CryptBlowFish.decrypt(m_exponent, extra_key);
					m_P = CryptBlowFish.decrypt(m_P, extra_key);
					m_Q = CryptBlowFish.decrypt(m_Q, extra_key);
					m_DP = CryptBlowFish.decrypt(m_DP, extra_key);
					m_DQ = CryptBlowFish.decrypt(m_DQ, extra_key);
					m_InverseQ = CryptBlowFish.decrypt(m_InverseQ, extra_key);
					m_D = CryptBlowFish.decrypt(m_D, extra_key);
				}
			}
			catch (Exception ex) { ClearKeys(); }
		}
	}
	
	/**
	 * Builds a CRT private key from the cached parts. Each part is read as an unsigned magnitude
	 * (signum 1), so a leading byte of 0x80 or more does not make the value negative. Throws if
	 * the parts cannot be decoded or the key factory rejects them.
	 */
	private PrivateKey getPrivate() throws Exception 
	{
		byte[] n_keyData = Base64.decode(m_mod, Base64.DEFAULT);
		byte[] e_keyData = Base64.decode(m_exponent, Base64.DEFAULT);
		byte[] P_keyData = Base64.decode(m_P, Base64.DEFAULT);
		byte[] Q_keyData = Base64.decode(m_Q, Base64.DEFAULT);
		byte[] DP_keyData = Base64.decode(m_DP, Base64.DEFAULT);
		byte[] DQ_keyData = Base64.decode(m_DQ, Base64.DEFAULT);
		byte[] InverseQ_keyData = Base64.decode(m_InverseQ, Base64.DEFAULT);
		byte[] D_keyData = Base64.decode(m_D, Base64.DEFAULT);
		
		BigInteger modulus = new BigInteger(1, n_keyData);
		BigInteger publicExponent = new BigInteger(1, e_keyData);
		BigInteger p = new BigInteger(1, P_keyData);
		BigInteger q = new BigInteger(1, Q_keyData);
		BigInteger dp = new BigInteger(1, DP_keyData);
		BigInteger dq = new BigInteger(1, DQ_keyData);
		BigInteger qInv = new BigInteger(1, InverseQ_keyData);
		BigInteger privateExponent = new BigInteger(1, D_keyData);
		
		KeyFactory factory = KeyFactory.getInstance("RSA");
		RSAPrivateCrtKeySpec pvtSpec = new RSAPrivateCrtKeySpec(modulus, publicExponent, privateExponent, p, q, dp, dq, qInv);
		PrivateKey pvt = (PrivateKey) factory.generatePrivate(pvtSpec);
		return pvt;
	}
	
	/**
	 * Returns null if Base64 decoding of the modulus or exponent throws.
	 */
	private PublicKey getPublic() throws NoSuchAlgorithmException, InvalidKeySpecException 
	{

		byte[] n_keyData;
		byte[] e_keyData;
		try
		{
			n_keyData = Base64.decode(m_mod, Base64.DEFAULT);
			e_keyData = Base64.decode(m_exponent, Base64.DEFAULT);
		}
		catch (Exception ex)
		{
			return null;
		}
		
		BigInteger modulus = new BigInteger(1, n_keyData);
		BigInteger publicExponent = new BigInteger(1, e_keyData);
		
		KeyFactory factory = KeyFactory.getInstance("RSA");
		RSAPublicKeySpec pubSpec = new RSAPublicKeySpec(modulus, publicExponent);
		PublicKey pubKey = (PublicKey) factory.generatePublic(pubSpec);
		return pubKey;
	}


	
	/**
	 * Reports a bad key spec, an unavailable algorithm or a signature error as false instead of
	 * throwing.
	 */
	public boolean VerifySignature(String data, String dig64)
	{
		Signature sig = null;
		boolean verify = false;
		try
		{
			PublicKey pub = getPublic();
			try
			{
				sig = Signature.getInstance("SHA1withRSA");
				try
				{
					sig.initVerify(pub);
					try
					{
						// Must use the same charset as Sign, or the same text hashes differently.
						sig.update(data.getBytes("Windows-1252"));
					}
					catch (UnsupportedEncodingException ex)
					{
						ex.printStackTrace();
					}
					try
					{
						// NO_WRAP matches the encoding that Sign produces.
						verify = sig.verify(Base64.decode(dig64, Base64.NO_WRAP));
					}
					catch (SignatureException ex)
					{
						verify = false;
					}
				}
				catch (InvalidKeyException ex)
				{
					verify = false;
				}
			}
			catch (NoSuchAlgorithmException e) {
				verify = false;
			}
		}
		catch (NoSuchAlgorithmException e) {
			verify = false;
		}
		catch (InvalidKeySpecException e) {
			verify = false;
		}
		catch (SignatureException e) {
			verify = false;
		}

		return verify;
	}
	

	/**
	 * Checks that the cached parts form a usable private key by building one. Returns true on
	 * success, rethrows the three listed exception types as plain Exceptions carrying only their
	 * message, and lets other exceptions pass unchanged.
	 */
	public boolean TryReadKeys() throws Exception
	{
		try {
			getPrivate();
			return true;
		}
		catch (NoSuchAlgorithmException nsaex) {
			throw new Exception(nsaex.getMessage());
		}
		catch (NoSuchPaddingException nspex) {
			throw new Exception(nspex.getMessage());
		}
		catch (InvalidKeySpecException iksex) {
			throw new Exception(iksex.getMessage());
		}
	}
	

	/**
	 * Signs the Windows-1252 bytes of data and returns the signature as Base64 without line
	 * breaks; if update throws SignatureException, its message is returned as the result.
	 */
	public String Sign(String data) throws Exception
	{
		PrivateKey pvt = getPrivate();
	
		Signature sgn = Signature.getInstance("SHA1withRSA");
		sgn.initSign(pvt);
		
		try {
			sgn.update(data.getBytes("Windows-1252"));
		}
		catch (UnsupportedEncodingException e) {
			throw e;
		}
		catch (SignatureException ise) {
			return ise.getMessage();
		}

		byte[] sgsrc = sgn.sign();
		String result = Base64.encodeToString(sgsrc, Base64.NO_WRAP); 

		return result;

	}
	
}
