/*
 * Names the two orders in which an all-numeric date can place day and month.
 */
package com.dorsadex.vds.sdk.nlp.component.processing.normalization;

/**
 * Which of day and month comes first in an all-numeric date such as 03/04/2020.
 */
public enum DateFormatPriority {
    DAY_PRIOR_MONTH,
    MONTH_PRIOR_DAY
}
