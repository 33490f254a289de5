package com.dorsadex.nlp.uima.util;

import com.google.common.base.Charsets;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

/**
 * Helper class for work with IBANs (International Bank Account Numbers)
 */
public class IbanUtils {
    /**
     * Appended as the last alternative so the pattern never ends in "|", which would add an empty
     * branch matching anywhere.
     */
    public static final String MAGIC_STRING = "006fe0d3376c99721f4f6982baefbb0d";
    /**
     * Regular expression pattern for identifying ISO country codes and IBANs
     */
    private static Pattern ibanPattern;

    /**
     * Lookup table for BBAN (Basic Bank Account Number) regular expressions.
     */
    private static final Map<String, Object[]> country2BBAN = new HashMap<>();

    /**
     * Expected BBAN length per country code; the full IBAN adds four characters for country and
     * check digits.
     */
    private static final Map<String, Integer> country2BBANlength = new HashMap<>();

    static {
        // Must run first: buildPattern reads the BBAN map that loadBbanInfo fills.
        loadBbanInfo();
        buildPattern();
    }

    private static void loadBbanInfo() {
        try {
            // The CSV needs a header row with Country, BBANregexp and BBANlength columns.
            Reader in = new InputStreamReader(IbanUtils.class.getResourceAsStream("/BBANinfo.csv"), Charsets.UTF_8);
            CSVParser records = new CSVParser(in, CSVFormat.RFC4180.withHeader());
            for (CSVRecord record : records) {
                country2BBAN.put(record.get("Country"), new Object[]{record.get("BBANregexp")});
                country2BBANlength.put(record.get("Country"), Integer.valueOf(record.get("BBANlength")));
            }
        } catch (IOException e) {
            throw new IbanUtilsInitializationException("Cannot read BBAN dictionary", e);
        }
    }

    private static void buildPattern() {
        StringBuilder sb = new StringBuilder();
        for (String country : Locale.getISOCountries()) {
            // Every ISO country code starts an alternative, followed by exactly two check digits.
            sb.append(country).append("\\p{Digit}\\p{Digit}");     // country code + 2 digits

            Object[] bban = country2BBAN.get(country.toUpperCase());
            if (bban == null) {
                // Countries absent from the CSV accept any 11 to 30 alphanumerics.
                sb.append("\\p{Alnum}{11,30}");    // Treat as generic BBAN
            } else {
                sb.append(bban[0]);
            }
            sb.append("|");

        }
        sb.append(MAGIC_STRING);
        ibanPattern = WordPattern.compile(sb.toString(), Pattern.CASE_INSENSITIVE);
    }

    /**
     * Validates IBAN checksum.
     *
     * @param iban IBAN to validate
     * @return <code>true</code> if check sum is fine
     */
    public static boolean validateChecksum(String iban) {
        // Moves the first four characters to the end, e.g. "AB12CD" becomes "CDAB12". Inputs
        // shorter than four characters throw.
        String checkStr = iban.substring(4) + iban.substring(0, 4);
        String numericIban = toNumeric(checkStr);
        // Characters other than letters and digits survive conversion and make the check fail
        // here.
        if (!RegexpUtils.matches(numericIban, "^\\p{Digit}+$")) {
            return false;
        }
        BigInteger IbanInt = new BigInteger(numericIban);
        BigInteger remainder = IbanInt.mod(BigInteger.valueOf(97));
        // Passes only when the number leaves remainder 1 modulo 97.
        return remainder.equals(BigInteger.ONE);
    }

    /**
     * Searches countries whose 2-char iso codes are valid beginning of the
     * <code>what</code>, and try to match full BBAN structure for this
     * language. If found, check sum is checked as well.
     *
     * @param what string to probe
     * @return <code>true</code> if passed string is a valid IBAN
     */
    public static boolean validateIBAN(String what) {
        Matcher m = ibanPattern.matcher(what);
        // find() accepts a match anywhere in the string, but the checksum is computed on the whole
        // string.
        if (m.find()) {
            if (validateChecksum(what)) {
                return true;
            }
        }
        return false;
    }

    public static boolean validateIBANlength(String iban) {
        int len = iban.length();
        if (len < 2) {
            return false;
        }

        // An unknown country gives length 0, so only a four-character string passes; a country
        // with an 18-character BBAN expects 22.
        return len == country2BBANlength.getOrDefault(iban.substring(0, 2), 0) + 4;
    }

    private IbanUtils() {
    }

    private static class IbanUtilsInitializationException extends RuntimeException {
        public IbanUtilsInitializationException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Converts alpha IBAN into the numeric equivalent according to the ISO-13616
     * algorithm:
     * A 10, B 11, C 12, D 13, E 14, F 15, G 16, H17, I 18, J 19, K 20, L 21, M 22,
     * N 23, O 24, P 25, Q 26, R 27, S 28, T 29, U 30, V 31, W 32, X 33, Y 34, Z 35.
     *
     * @param iban IBAN recieved after conversion left (4) symbols to the right
     * @return Numeric representation of the given check string iban
     */
    private static String toNumeric(String iban) {
        // Upper-cased first because only A to Z are replaced. Replacements produce digits only, so
        // later passes never touch them: "CDAB12" becomes "1213101112".
        iban = iban.toUpperCase();
        for (int i = 0; i < 26; i++) {
            char ch = (char) ('A' + i);
            iban = RegexpUtils.replaceAll(iban, Character.toString(ch), Integer.toString(10 + i));
        }
        return iban;
    }
}
