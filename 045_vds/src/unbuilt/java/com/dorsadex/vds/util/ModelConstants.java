package com.dorsadex.vds.util;

/**
 * This class contains model-related constants.
 */
public final class ModelConstants {

    /**
     * Model id can have:
     * - small letters
     * - digits
     * - dots, dashes and underscores
     */
    public static final String MODEL_ID_VALIDATION_PATTERN = "[a-z0-9._-]+";

    /**
     * The key text differs from the constant name, so search for keepLoggingContext when tracing
     * uses.
     */
    public static final String KEEP_MODEL_TRAINING_LOGS = "keepLoggingContext";

    private ModelConstants() {
        // Utility classes should not have public or default constructors.
    }
}
