/*
 * Checks an IBAN string and throws IBANInvalidException with a reason when it fails. Countries
 * that iban4j supports go through IbanUtil's full validation. Any other country must pass three
 * checks in order: the Apache Commons check-digit test, then garvelink's IBAN.parse, then its
 * Modulo97 check. Library errors are wrapped, so callers see a single exception type that carries
 * the original cause.
 */
package com.dorsadex.utils.checkdigit;

import nl.garvelink.iban.IBAN;
import nl.garvelink.iban.Modulo97;

import org.apache.commons.validator.routines.checkdigit.IBANCheckDigit;
import org.iban4j.CountryCode;
import org.iban4j.Iban4jException;
import org.iban4j.IbanUtil;

/**
 * Validation util for IBAN values. Countries supported by iban4j are validated with iban4j, the others by
 * check digit and checksum.
 */
public class IBANValidationUtil {

    public static void validate(String iban) throws IBANInvalidException {
        // Guards the two-character country-code read below, so empty or one-character input is
        // rejected before any library sees it.
        if (iban.length() < 2) {
            throw new IBANInvalidException("IBAN " + iban + " is invalid. Reason: the value is too short");
        }
        CountryCode countryCode = CountryCode.getByCode(IbanUtil.getCountryCode(iban));
        if (IbanUtil.isSupportedCountry(countryCode)) {
            try {
                IbanUtil.validate(iban);
            } catch (Iban4jException e) {
                throw new IBANInvalidException("IBAN " + iban + " is invalid. Reason: " + e.getMessage(), e);
            }
        } else {
            // Countries without iban4j support fall back first to the generic mod-97 check-digit
            // test.
            if (!IBANCheckDigit.IBAN_CHECK_DIGIT.isValid(iban)) {
                throw new IBANInvalidException("IBAN " + iban + " is invalid. Reason: the check digit is invalid");
            } else {
                try {
                    IBAN.parse(iban);
                    if (!Modulo97.verifyCheckDigits(iban)) {
                        throw new IBANInvalidException("IBAN " + iban + " is invalid. Reason: the given IBAN has " +
                                "invalid checksum");
                    }
                } catch (Exception e) {
                    throw new IBANInvalidException("IBAN " + iban + " is invalid. Reason: " + e.getMessage(), e);
                }
            }
        }
    }
}
