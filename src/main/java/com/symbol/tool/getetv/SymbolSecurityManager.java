/*
 * Produces a hex string by RSA-encrypting the current local time with a private key supplied as
 * hex text. getETV decodes that text through HEX_TO_INT and XORs every byte with xorKey. It then
 * parses the result as a PKCS#8 RSA key, encrypts the formatted timestamp with the cipher built in
 * the constructor, and hex-encodes the output with bytesToHex. Any exception along the way is
 * printed and an empty string is returned.
 */
package com.symbol.tool.getetv;

import android.annotation.SuppressLint;

import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

public class SymbolSecurityManager {

	final static long xorKey = Long.valueOf("FBCD8ADC", 16);

	final static char[] hexArray = "0123456789ABCDEF".toCharArray();
	public Key priv = null;
	/**
	 * Created once in the constructor and re-initialised with a new key on every getETV call, so
	 * calls share this cipher's state.
	 */
	private Cipher rsaCipher = null;

	/**
	 * Sixteen-character alphabet given to BaseConverter in the constructor.
	 */
	final char[] customArray = { 'Y', 'Z', '2', '3', '4', '5', '6', '7', '8',
			'9', 'A', 'B', 'C', 'D', 'E', 'F' };

	private BaseConverter bc;

	public SymbolSecurityManager() {
		try {

			rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
			// If cipher creation throws, this line is skipped and both fields stay null; getETV
			// then fails at init and returns "".
			bc = new BaseConverter(customArray);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@SuppressLint({ "SimpleDateFormat", "TrulyRandom" })
	public String getETV(String encodedKey) {

		String etv = "";

		try {
			byte[] decodedkey = decode(encodedKey);

			byte[] xoredDecodedKey = xorByteArray(decodedkey);

			PKCS8EncodedKeySpec kspec = new PKCS8EncodedKeySpec(xoredDecodedKey);

			KeyFactory kf = KeyFactory.getInstance("RSA");
			PrivateKey privKey = kf.generatePrivate(kspec);

			rsaCipher.init(Cipher.ENCRYPT_MODE, privKey);

			Calendar cal = Calendar.getInstance();
			// Formats to 19 characters (four-digit year, then month, day, hour, minute and second)
			// in the default time zone.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			byte[] timeBytes = sdf.format(cal.getTime()).getBytes("UTF-8");

			// RSA output length equals the key's modulus size, so a 2048-bit key gives 256 bytes
			// and 512 hex characters.
			byte[] encrypted = rsaCipher.doFinal(timeBytes);

			etv = bytesToHex(encrypted);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return etv;
	}

	private String bytesToHex(byte[] bytes) {

		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			// Masking makes negative bytes positive: byte -1 becomes 255 and encodes as "FF", and
			// 0x3C encodes as "3C".
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}

		return new String(hexChars);
	}

	// Maps ASCII hex digits to their values; other characters map to -1
	private static int[] HEX_TO_INT;
	static {

		// Only 128 entries exist, so a character at or above 128 indexes past the table and
		// throws, which getETV catches.
		int[] tmp = new int[128];
		tmp[0] = -1;
		tmp[1] = -1;
		tmp[2] = -1;
		tmp[3] = -1;
		tmp[4] = -1;
		tmp[5] = -1;
		tmp[6] = -1;
		tmp[7] = -1;
		tmp[8] = -1;
		tmp[9] = -1;
		tmp[10] = -1;
		tmp[11] = -1;
		tmp[12] = -1;
		tmp[13] = -1;
		tmp[14] = -1;
		tmp[15] = -1;
		tmp[16] = -1;
		tmp[17] = -1;
		tmp[18] = -1;
		tmp[19] = -1;
		tmp[20] = -1;
		tmp[21] = -1;
		tmp[22] = -1;
		tmp[23] = -1;
		tmp[24] = -1;
		tmp[25] = -1;
		tmp[26] = -1;
		tmp[27] = -1;
		tmp[28] = -1;
		tmp[29] = -1;
		tmp[30] = -1;
		tmp[31] = -1;
		tmp[32] = -1;
		tmp[33] = -1;
		tmp[34] = -1;
		tmp[35] = -1;
		tmp[36] = -1;
		tmp[37] = -1;
		tmp[38] = -1;
		tmp[39] = -1;
		tmp[40] = -1;
		tmp[41] = -1;
		tmp[42] = -1;
		tmp[43] = -1;
		tmp[44] = -1;
		tmp[45] = -1;
		tmp[46] = -1;
		tmp[47] = -1;
		tmp[48] = 0;
		tmp[49] = 1;
		tmp[50] = 2;
		tmp[51] = 3;
		tmp[52] = 4;
		tmp[53] = 5;
		tmp[54] = 6;
		tmp[55] = 7;
		tmp[56] = 8;
		tmp[57] = 9;
		tmp[58] = -1;
		tmp[59] = -1;
		tmp[60] = -1;
		tmp[61] = -1;
		tmp[62] = -1;
		tmp[63] = -1;
		tmp[64] = -1;
		tmp[65] = 10;
		tmp[66] = 11;
		tmp[67] = 12;
		tmp[68] = 13;
		tmp[69] = 14;
		tmp[70] = 15;
		tmp[71] = -1;
		tmp[72] = -1;
		tmp[73] = -1;
		tmp[74] = -1;
		tmp[75] = -1;
		tmp[76] = -1;
		tmp[77] = -1;
		tmp[78] = -1;
		tmp[79] = -1;
		tmp[80] = -1;
		tmp[81] = -1;
		tmp[82] = -1;
		tmp[83] = -1;
		tmp[84] = -1;
		tmp[85] = -1;
		tmp[86] = -1;
		tmp[87] = -1;
		tmp[88] = -1;
		tmp[89] = -1;
		tmp[90] = -1;
		tmp[91] = -1;
		tmp[92] = -1;
		tmp[93] = -1;
		tmp[94] = -1;
		tmp[95] = -1;
		tmp[96] = -1;
		tmp[97] = 10;
		tmp[98] = 11;
		tmp[99] = 12;
		tmp[100] = 13;
		tmp[101] = 14;
		tmp[102] = 15;
		tmp[103] = -1;
		tmp[104] = -1;
		tmp[105] = -1;
		tmp[106] = -1;
		tmp[107] = -1;
		tmp[108] = -1;
		tmp[109] = -1;
		tmp[110] = -1;
		tmp[111] = -1;
		tmp[112] = -1;
		tmp[113] = -1;
		tmp[114] = -1;
		tmp[115] = -1;
		tmp[116] = -1;
		tmp[117] = -1;
		tmp[118] = -1;
		tmp[119] = -1;
		tmp[120] = -1;
		tmp[121] = -1;
		tmp[122] = -1;
		tmp[123] = -1;
		tmp[124] = -1;
		tmp[125] = -1;
		tmp[126] = -1;
		tmp[127] = -1;
		HEX_TO_INT = tmp;
	}

	private byte[] decode(String string) {
		char[] c = string.toCharArray();
		int len = c.length;
		// Two characters make one byte, so "3C" gives (3 << 4) + 12 = 60; an odd length reads past
		// the array on its last pass and throws.
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			// A non-hex ASCII character looks up -1 and is folded into the byte rather than
			// rejected.
			data[i / 2] = (byte) ((HEX_TO_INT[c[i]] << 4) + HEX_TO_INT[c[(i + 1)]]);
		}
		return data;
	}

	private byte[] xorByteArray(byte[] decodedkey) {

		for (int i = 0; i < decodedkey.length; i++) {

			// The cast to byte keeps only the low 8 bits of xorKey; the array is changed in place
			// and the same array is returned.
			decodedkey[i] = (byte) (decodedkey[i] ^ xorKey);
		}
		return decodedkey;
	}
}
