package com.dorsadex.ml.statistics.domain;

/**
 * An AdvancedCalibrationCalculationStatus is an enumerated type describing the calculation status for the advanced
 * calibration of a specific execution.
 */
public enum AdvancedCalibrationCalculationStatus {
    /**
     * Execution stores these constants by name, so renaming one breaks rows already stored.
     */
    NOT_SUPPORTED,      // Advanced calibration is not supported.
    WAITING,            // Advanced calibration calculation has not been started.
    COMPLETED           // Advanced calibration has been calculated.
}
