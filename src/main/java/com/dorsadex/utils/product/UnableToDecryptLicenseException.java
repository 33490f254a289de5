/*
 * A checked exception wrapping whatever made license decryption fail, keeping it as the cause.
 */
package com.dorsadex.utils.product;

public class UnableToDecryptLicenseException extends Exception {
    public UnableToDecryptLicenseException(Throwable e) {
        super(e);
    }
}
