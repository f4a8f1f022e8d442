/*
 * Validates and stores a digit alphabet; the constructor throws for fewer than two characters, and
 * radix stays 0.
 */
package com.symbol.tool.getetv;

public class BaseConverter {

	private int radix = 0;
	private char[] charMap;

	public BaseConverter(char[] charMap) throws Exception {
		if (charMap.length < 2 || charMap.length > Integer.MAX_VALUE) {
			throw new Exception(
					"Invalid character map specified, must have "
							+ "at least two characters and be less than "
							+ Integer.MAX_VALUE + " characters.");
		}
		this.charMap = charMap;

	}



}
