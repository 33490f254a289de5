package com.dorsadex.vds.sdk.nlp.normalization.impl;

import com.dorsadex.vds.api.annotation.Api;
import com.dorsadex.vds.api.annotation.Experimental;
import com.dorsadex.vds.sdk.nlp.normalization.NumberNormalizer;
import com.dorsadex.vds.sdk.nlp.util.ResourceUtils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.lang3.StringUtils;

/**
 * Normalize amount values after OCR process.
 */
@Api
@Experimental
public class OcrAmountNormalizer implements NumberNormalizer {

	/**
	 * Matched against the whole string: an optional minus, digits, a dot and exactly one digit,
	 * e.g. "-12.5". Two decimals fall through to FLOAT_NUMBER.
	 */
	private static final Pattern NUMBER_WITH_SIGN = Pattern.compile("-?\\d+\\.\\d");
	/**
	 * Ends in a space, comma, dot or hyphen followed by one or two digits, which are captured as
	 * the fraction. For "1.234,56" the group is "56".
	 */
	private static final Pattern FLOAT_NUMBER = Pattern.compile(".+[ ,.\\-](\\d{1,2})-?");
	private static final Pattern ONLY_DIGITS = Pattern.compile("\\d+");

	private static final String DELIMITER = "|";
	private static final String ISO_CODE_HEADER = "ISO_code";
	private static final String SYMBOL_HEADER = "Symbol";

	private String currencyCodes;
	/**
	 * Regex alternatives, with "$" escaped because it is an anchor. They stay in force only when
	 * no code list is given.
	 */
	private String currencySymbols = String.join(DELIMITER, "\\$", "€", "£");

	private Map<String, String> ocrErrors = new HashMap<>();

	/**
	 * Creates new OcrAmountNormalizer. If parameter is not set, all possible currencies will be proposed to remove
	 *
	 */
	public OcrAmountNormalizer() {
		initCurrencies(null);
		initOcrErrors();
	}

	/**
	 * Creates new OcrAmountNormalizer with proposes list of currencies to be considered and removed from number.
	 *
	 */
	public OcrAmountNormalizer(List<String> currencyCodes) {
		initCurrencies(currencyCodes);
		initOcrErrors();
	}

	private void initOcrErrors() {
		try (CSVParser parser = new CSVParser(
				ResourceUtils.getResourceReader("normalization/ocrNumberErrors.csv"),
				CSVFormat.DEFAULT)) {
			// A later row with the same key overwrites an earlier one.
			parser.forEach(r -> {
				ocrErrors.put(r.get(0), r.get(1));
			});
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Method reads all possible or user proposed currency symbols from file.
	 * In case if currency codes list is passed, method will read corresponding symbols.
	 * @param currencyCodes user proposed list of currencies
	 */
	private void initCurrencies(List<String> currencyCodes) {
		try {
			StringJoiner codes = new StringJoiner(DELIMITER);
			try (CSVParser parser = new CSVParser(
					ResourceUtils.getResourceReader("normalization/currencies.csv"),
					CSVFormat.DEFAULT.withHeader(ISO_CODE_HEADER, SYMBOL_HEADER))) {

				// With a list, codes are used as given even if they are absent from the file, and
				// symbols come only from matching rows.
				if (currencyCodes != null) {
					StringJoiner symbols = new StringJoiner(DELIMITER);
					parser.getRecords().stream()
							.filter(r -> currencyCodes.contains(r.get(ISO_CODE_HEADER)))
							.forEach(r -> symbols.add(r.get(SYMBOL_HEADER)));

					this.currencyCodes = StringUtils.join(currencyCodes, DELIMITER);
					this.currencySymbols = symbols.toString();

				} else {
					parser.forEach(r -> codes.add(r.get(ISO_CODE_HEADER)));
					this.currencyCodes = codes.toString();
				}
			}

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}


	@Override
	public String normalize(String text) {
		// "#.00" gives two decimals and no grouping, e.g. 1234.5 becomes "1234.50".
		return normalize(text, "#.00");
	}

	/**
	 * Remove known OCR errors and correct formatting in different type of numbers.
	 * Returns the original text in case if it cannot be parsed as a number.
	 * @param text text to be processed
	 * @param numberFormat format of the output value
	 * @return processed text
	 */
	@Override
	public String normalize(String text, String numberFormat) {
		if (text == null) {
			return null;
		}
		// Blank input comes back unchanged, unlike null; this also guarantees preProcess a
		// non-empty string.
		if (StringUtils.isBlank(text)) {
			return text;
		}

		String preProcessedText = preProcess(text);

		BigDecimal result = parseNumber(preProcessedText);
		if (result != null) {
			// The pattern uses the default locale's symbols, so the decimal separator in the
			// output may be a comma.
			DecimalFormat decimalFormat = new DecimalFormat(numberFormat);
			return decimalFormat.format(result);
		}
		// Unparseable input returns the original text, not the preprocessed text.
		return text;
	}

	/**
	 * Method fixes correct OCR errors in text representing only the number. Method also fixes formatting issue for
	 * different kind of numbers - numbers with thousand separator ".", "'", "’" and number where "-" used
	 * as separator between thousands. Returns null if input string is note a number.
	 * @param input the input string containing possible number.
	 * @return the BigDecimal value of input string, null if input string is note a number
	 */
	public BigDecimal parseNumber(String input) {
		if (StringUtils.isBlank(input)) {
			return null;
		}

		BigDecimal result = null;
		try {
			if (NUMBER_WITH_SIGN.matcher(input).matches()) {
				// first format out of the box
				result = new BigDecimal(input);
			} else {
				// second format with separators
				String sign = input.startsWith("-") ? "-" : "";
				Matcher floatNumberMatcher = FLOAT_NUMBER.matcher(input);
				if (floatNumberMatcher.matches()) {
					// "1.234,56": cleaned is "123456", the fraction is "56", the integer part is
					// "1234", and the result is 1234.56.
					String cleanedNumber = input.replaceAll("[ .,’'*\\-]", "");
					String fractionalPart = floatNumberMatcher.group(1);
					// The fraction digits are the last digits of cleanedNumber because the
					// trailing hyphen has been stripped too.
					String integerPart = cleanedNumber.substring(0, cleanedNumber.length() - fractionalPart.length());
					result = new BigDecimal(sign + integerPart + "." + fractionalPart);
				} else {
					// third format with trash symbols instead of separators
					String numberWithoutDelimiters = input.replaceAll("[ .,’'*\\-]", "");
					// "1,234" has three digits after its last separator, so it lands here and
					// becomes 1234.
					if (ONLY_DIGITS.matcher(numberWithoutDelimiters).matches()) {
						result = new BigDecimal(sign + numberWithoutDelimiters);
					}
				}
			}
		} catch (NumberFormatException e) {
			// do nothing
		}

		// Rounded half-up to two places, e.g. "-12.5" becomes -12.50. A NumberFormatException,
		// e.g. from letters in the integer part, leaves null.
		return result == null ? null : result.setScale(2, BigDecimal.ROUND_HALF_UP);
	}

	/**
	 * Method fixes correct OCR errors in text representing only the number.
	 * @param text text where a number should be processed
	 * @return processed text
	 */
	private String preProcess(String text) {
		// One trailing "." or "," is dropped first, e.g. "100,00." becomes "100,00".
		String result = (text.charAt(text.length() - 1) == '.' || text.charAt(text.length() - 1) == ',') ?
				text.substring(0, text.length() - 1) : text;
		// Currency is stripped while codes and symbols still sit intact at the ends. The last step
		// turns any other leftover character into a space.
		result = removeCurrency(result);
		result = fixOCRErrors(result);
		return removeNonNumberSymbols(result);
	}

	/**
	 * Method removes currencies codes and symbols at the beginning and end of the text.
	 * @param text text where a number should be processed
	 * @return processed text
	 */
	protected String removeCurrency(String text) {
		// Codes and symbols are matched as regex, only at the very start or end after trimming,
		// e.g. "USD 1,234.50" becomes "1,234.50".
		return text.trim()
				.replaceAll("(^(" + currencyCodes + ")|(" + currencyCodes + ")$)", "")
				.replaceAll("(^(" + currencySymbols + ")|(" + currencySymbols + ")$)", "")
				.trim();
	}

	/**
	 * Method fixes known OCR errors
	 * @param text text where a number should be processed
	 * @return processed text
	 */
	protected String fixOCRErrors(String text) {
		String result = text;
		for (Map.Entry<String, String> error : ocrErrors.entrySet()) {
			// Literal substring replacement, applied to the result of the previous entry.
			result = result.replace(error.getKey(), error.getValue());
		}
		return result;
	}

	/**
	 * Method removes non-numeric character except delimiters
	 * @param text text where a number should be processed
	 * @return processed text
	 */
	protected String removeNonNumberSymbols(String text) {
		return text.trim().replaceAll("[^0-9 ,.\\-]", " ").trim();
	}

}
