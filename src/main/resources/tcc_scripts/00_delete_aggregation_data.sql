-- Removes the aggregated sequence classification statistics of execution ${executionId}.
DELETE FROM roc_tcc WHERE execution_id = ${executionId};
DELETE FROM tcc_entity WHERE execution_id = ${executionId};
