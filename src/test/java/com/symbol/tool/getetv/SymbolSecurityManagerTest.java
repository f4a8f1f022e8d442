/*
 * Checks that SymbolSecurityManager.getETV turns an encoded private key into hex of the current
 * time encrypted with that key, and that BaseConverter refuses a one-character map.
 */
package com.symbol.tool.getetv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.crypto.Cipher;

import org.junit.Test;

public class SymbolSecurityManagerTest
{

	// The key form getETV reads: PKCS#8 bytes, each XORed with xorKey's low byte, as hex
	static private String encodeKey(byte[] pkcs8)
	{
		StringBuilder sb = new StringBuilder();
		for (byte b : pkcs8)
			sb.append(String.format("%02x", (b ^ SymbolSecurityManager.xorKey) & 0xFF));
		return sb.toString();
	}


	@Test
	public void encryptsCurrentTime() throws Exception
	{
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(1024);
		KeyPair pair = gen.generateKeyPair();
		long before = System.currentTimeMillis();

		String etv = new SymbolSecurityManager().getETV(encodeKey(pair.getPrivate().getEncoded()));

		// A 1024-bit RSA key gives a 128-byte block, which is 256 hex characters.
		assertEquals(256, etv.length());
		byte[] encrypted = new byte[etv.length() / 2];
		for (int i = 0; i < encrypted.length; i++)
			encrypted[i] = (byte) Integer.parseInt(etv.substring(2 * i, 2 * i + 2), 16);
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
		cipher.init(Cipher.DECRYPT_MODE, pair.getPublic());
		String time = new String(cipher.doFinal(encrypted), "UTF-8");
		// The plaintext is a time in the form yyyy-MM-dd HH:mm:ss, and the minute of slack below
		// before allows for the milliseconds that format drops.
		long at = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time).getTime();
		assertTrue(time, at >= before - 60000 && at <= new Date().getTime());
	}


	@Test
	public void keyThatIsNotOneGivesEmpty()
	{
		// A string that is not an encoded key gives an empty result rather than an exception.
		assertEquals("", new SymbolSecurityManager().getETV("00ff00ff"));
	}


	@Test
	public void baseConverterRefusesShortMap()
	{
		assertThrows(Exception.class, () -> new BaseConverter(new char[] { 'A' }));
	}

}
