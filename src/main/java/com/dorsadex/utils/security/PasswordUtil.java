package com.dorsadex.utils.security;

import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;

/**
 * BcryptPasswordEncoder util.
 *
 */
public class PasswordUtil {
    /**
     * BCrypt strength is a log2 round count: 15 means 2^15 = 32768 rounds per encode or match.
     * matches reads the cost stored in each hash, so older hashes still verify.
     */
    public static final int PASSWORD_STRENGTH = 15;
    private static final BCryptPasswordEncoder ENCODER = new BCryptPasswordEncoder(PASSWORD_STRENGTH);

    /**
     * Encoded password with specified strength.
     *
     * @param rawPassword password to encode.
     * @return encoded password.
     */
    public static String encodePassword(String rawPassword) {
        return ENCODER.encode(rawPassword);
    }

    /**
     * Specified password service for password check.
     *
     * @param rawPassword    password to check.
     * @param encodedPassord encoded password to check against.
     * @return {@code true} if the passwords match, {@code false} otherwise.
     */
    public static boolean passwordMatch(String rawPassword, String encodedPassord) {
        return ENCODER.matches(rawPassword, encodedPassord);
    }
}
