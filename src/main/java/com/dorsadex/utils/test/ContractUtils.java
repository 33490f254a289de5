package com.dorsadex.utils.test;

/**
 * Validation utilities
 */
public class ContractUtils {
    /**
     * Only static checks live here, so no instance is ever created.
     */
    private ContractUtils() {
        // should not be inited
    }

    /**
     * Ensures that an argument validation expression its
     * true, otherwise an IllegalArgumentException is thrown.
     *
     * @param expression            a boolean expression
     * @param errorMessageTemplate  the exception message to use if the
     *                              check fails.
     * @throws IllegalArgumentException if expression is false
     */
    public static void assertArgument(boolean expression, String errorMessageTemplate) {
        // The message is used as-is with no formatting, so a '%' in it stays literal.
        if (!expression) {
            throw new IllegalArgumentException(errorMessageTemplate);
        }
    }

    /**
     * Ensures that an argument validation expression its
     * true, otherwise an IllegalArgumentException is thrown.
     *
     * @param expression            a boolean expression
     * @param errorMessageTemplate  the exception message to use if the
     *                              check fails. The template substitutes occurrences with indirectErrorMessageArgs.
     * @param indirectErrorMessageArgs argument for error message template
     * @throws IllegalArgumentException if expression is false
     */
    public static void assertArgument(boolean expression, String errorMessageTemplate, Object indirectErrorMessageArgs) {
        // The template is formatted only when the check fails, so a passing check never pays for
        // String.format.
        if (!expression) {
            // The argument's static type is Object, so it is passed as one vararg. An array fills
            // a single placeholder rather than several. A template that does not fit the argument
            // throws IllegalFormatException instead.
            throw new IllegalArgumentException(String.format(errorMessageTemplate, indirectErrorMessageArgs));
        }
    }

    /**
     * Ensures that an state validation expression its
     * true, otherwise an IllegalStateException is thrown.
     *
     * @param expression            a boolean expression
     * @param errorMessageTemplate  the exception message to use if the
     *                              check fails.
     * @throws IllegalStateException if expression is false
     */
    public static void assertState(boolean expression, String errorMessageTemplate) {
        // Same contract as assertArgument, but signals bad object state rather than a bad
        // argument.
        if (!expression) {
            throw new IllegalStateException(errorMessageTemplate);
        }
    }

    /**
     * Ensures that an state validation expression its
     * true, otherwise an IllegalStateException is thrown.
     *
     * @param expression            a boolean expression
     * @param errorMessageTemplate  the exception message to use if the
     *                              check fails. The template substitutes occurrences with indirectErrorMessageArgs.
     * @param indirectErrorMessageArgs argument for error message template
     * @throws IllegalStateException if expression is false
     */
    public static void assertState(boolean expression, String errorMessageTemplate, Object indirectErrorMessageArgs) {
        if (!expression) {
            throw new IllegalStateException(String.format(errorMessageTemplate, indirectErrorMessageArgs));
        }
    }
}
