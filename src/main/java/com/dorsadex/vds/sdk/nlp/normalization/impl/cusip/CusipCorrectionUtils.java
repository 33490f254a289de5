package com.dorsadex.vds.sdk.nlp.normalization.impl.cusip;

import java.security.InvalidParameterException;

/**
 * CUSIP correction and verification utility functions
 */
public class CusipCorrectionUtils {
	
	public static final String JSON_ID_LEFT_CONTEXT = "left_context";
	public static final String JSON_ID_RIGHT_CONTEXT = "right_context";
	public static final String JSON_ID_MATRICIES = "confusion_matrices";

	/**
	 * Check if the last digit of a CUSIP is correct given its running sum
	 * @param c - a character
	 * @param cksum - the running sum
	 * @return true if the character is the correct check digit for the running sum
	 */
	public static boolean CusipCheckLastChar(char c, int cksum) {
		// Example: a running sum of 23 needs check digit (10 - 3) % 10 = 7; the outer modulo turns
		// a sum ending in 0 into digit 0 rather than 10.
		return c - '0' == (10 - cksum % 10) % 10;
	}

	/**
	 * Check if a CUSIP is correct
	 * @param cusip - a string in the known CUSIP format
	 * @return true if the CUSIP is correct and false otherwise
	 */
	public static boolean CusipCheckDigit(String cusip) {
		if (cusip.length() != 9)
			return false;
		// Lowercased because the value table only covers 'a' to 'z'.
		cusip = cusip.toLowerCase();
		int cksum = 0;
		for (int i = 0; i < 8; i++) {
			char c = cusip.charAt(i);
			int v = CusipChar2V(c, i);
			cksum = (cksum + v) % 10;
		}
		return CusipCheckLastChar(cusip.charAt(8), cksum);
	}

	/**
	 * Transform a character to its checksum contribution
	 * @param c - a character
	 * @param position - position in the CUSIP
	 * @return the digit sum of the (position-weighted) character value
	 */
	public static int CusipChar2V(char c, int position) {
		int v = 0;
		if (c >= '0' && c <= '9') {
			v = c - '0';
		} else if (c >= 'a' && c <= 'z') {
			// Letters 'a' to 'z' count 10 to 35; characters outside the table count 0.
			int p = c - 'a' + 1;
			v = p + 9;
		} else if (c == '*') {
			v = 36;
		} else if (c == '@') {
			v = 37;
		} else if (c == '#') {
			v = 38;
		}
		// Odd positions are doubled and then the two digits added: 'c' at position 1 gives 12 * 2
		// = 24, then 2 + 4 = 6.
		if (position % 2 == 1)
			v *= 2;
		return v / 10 + v % 10;
	}
	
	/**
	 * Get an extracted character with context
	 * @param s - a sequence extracted by the NER model
	 * @param index - index of the character in the sequence
	 * @param leftContext - the left context
	 * @param rightContext - the right context
	 * @return a substring of the sequence s of the size leftContext + rightContext + 1 around 's[index]', shifted to stay inside the sequence
	 * @throws InvalidParameterException
	 */
	public static String getExtractedWithContext(String s, int index, int leftContext, int rightContext) throws InvalidParameterException  {
		if (s.length() != 9)
			throw new InvalidParameterException ();
		// The window is shifted, not shrunk: index 0 with contexts 2 and 2 becomes 0 and 4.
		// leftContext + rightContext + 1 must not exceed 9, or the start goes negative.
		while (index - leftContext < 0) {
			leftContext--;
			rightContext++;
		}
		while (index + rightContext > 8) {
			leftContext++;
			rightContext--;
		}
		return s.substring(index - leftContext, index + rightContext + 1);
	}

}
