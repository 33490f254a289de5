/*
 * Contract for initializing aggregation and running scripts for a group id in a given parser
 * format.
 */
package com.dorsadex.ml.statistics.service;

import com.dorsadex.ml.statistics.service.impl.ParserTypes;

public interface IAggregationService {

    void init();

    void executeScripts(Long groupId, ParserTypes format);

}
