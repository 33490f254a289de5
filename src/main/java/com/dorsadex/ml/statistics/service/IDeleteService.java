/*
 * Contract for deleting groups or executions by id and describing each as text.
 */
package com.dorsadex.ml.statistics.service;

public interface IDeleteService {

    void init();

    void deleteGroup(Long groupId);

    void deleteExecution(Long groupId);

    String getExecutionInfo(Long executionId);

    String getGroupInfo(Long groupId);
}
