/*
 * An empty response type with no fields or behaviour.
 */
package com.dorsadex.spa.automl.model.response;

public class AutomationRateStatistic {
}
