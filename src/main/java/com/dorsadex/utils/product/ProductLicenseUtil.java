/*
 * Encrypts and decrypts license text with AES in CBC mode, using a key derived from the owner
 * string and the INIT_VECTOR bytes, and stores the result as Base64. The plain text is the license
 * type list, a colon, then the details JSON. extractLicenses and extractLicenseDetailsJson each
 * decrypt the whole value and return the part before or after the first colon.
 */
package com.dorsadex.utils.product;

import java.util.Optional;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProductLicenseUtil {

    private static final Logger logger = LoggerFactory.getLogger(ProductLicenseUtil.class);

    // Key set
    private static final String ALGORITHM_SKEY = "AES";
    private static final String ENCODING = "UTF-8";

    private static final String ALGORITHM_CHIPER = "AES/CBC/PKCS5PADDING";
    // Initialization vector coded as 16 chars string, UTF-8 encoded
    private static final byte[] INIT_VECTOR = {0x31, 0x36, 0x42, 0x79, 0x74, 0x65, 0x73, 0x5f, 0x49, 0x6e, 0x69, 0x74, 0x57, 0x6f, 0x72, 0x64};

    private static final String DETAILS_DELIMITER = ":";

    /**
     * Logs any failure and returns null instead of throwing. A null additionalDetailsJson becomes
     * the text null after the colon.
     */
    public static String encrypt(String owner, String licenses, String additionalDetailsJson) {
        try {
            String encryptedKeyWord = convertKeyTo16Bytes(owner);
            IvParameterSpec ivParameterSpec = new IvParameterSpec(INIT_VECTOR);

            SecretKeySpec secretKey = new SecretKeySpec(encryptedKeyWord.getBytes(ENCODING), ALGORITHM_SKEY);
            Cipher cipher = Cipher.getInstance(ALGORITHM_CHIPER);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParameterSpec);
            // getBytes without an argument uses the platform default charset, matching new
            // String(decrypted) in decrypt.
            byte[] encrypted = cipher.doFinal((licenses + DETAILS_DELIMITER + additionalDetailsJson).getBytes());
            String encryptedString = Base64.encodeBase64String(encrypted);

            return encryptedString;
        } catch (Exception e) {
            logger.error("Error during encrypt license. ", e);
        }
        return null;
    }

    private static String decrypt(String owner, String license) throws UnableToDecryptLicenseException {
        try {
            String encryptedKeyWord = convertKeyTo16Bytes(owner);
            IvParameterSpec ivParameterSpec = new IvParameterSpec(INIT_VECTOR);

            SecretKeySpec secretKey = new SecretKeySpec(encryptedKeyWord.getBytes(ENCODING), ALGORITHM_SKEY);
            Cipher cipher = Cipher.getInstance(ALGORITHM_CHIPER);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
            // A wrong owner key normally makes doFinal fail its padding check. That failure, or
            // any other, is rethrown as UnableToDecryptLicenseException.
            byte[] decrypted = cipher.doFinal(Base64.decodeBase64(license));
            return new String(decrypted);
        } catch (Exception e) {
            throw new UnableToDecryptLicenseException(e);
        }
    }

    /**
     * Pads the key with 'x' characters and returns its first 16 characters to be used
     * as a key for AES encoding.
     */
    private static String convertKeyTo16Bytes(String key) {
        // For example, owner abc becomes abc followed by 13 x characters, and a longer owner keeps
        // only its first 16 characters. ASCII owners thus give 16 bytes, an AES-128 key.
        return (key + "xxxxxxxxxxxxxxxx").substring(0, 16);
    }

    /**
     * Decrypts a base64 encoded string and extracts product license types.
     * @param owner Key to use in decoding
     * @param license BASE64 licence string
     * @return Product type codes as string
     * @throws UnableToDecryptLicenseException
     */
    public static String extractLicenses(String owner, String license) throws UnableToDecryptLicenseException {

        String descryptedLicence = decrypt(owner, license);

        // Only the first colon splits the text, so the type list must not contain a colon while
        // the JSON may. With no colon, the whole text is the type list.
        int sep = descryptedLicence.indexOf(DETAILS_DELIMITER);
        if(sep != -1) {
            return descryptedLicence.substring(0, sep);
        }

        return descryptedLicence;
    }

    public static Optional<String> extractLicenseDetailsJson(String owner, String license) throws UnableToDecryptLicenseException {

        String descryptedLicence = decrypt(owner, license);

        int sep = descryptedLicence.indexOf(DETAILS_DELIMITER);
        if(sep != -1) {
            return Optional.of(descryptedLicence.substring(sep + 1));
        }

        return Optional.empty();
    }

}
