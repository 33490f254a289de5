-- Removes the aggregated classification statistics of execution ${executionId}.
DELETE FROM sum_tag WHERE run_id IN (SELECT id FROM run WHERE execution_id = ${executionId});
DELETE FROM confusion_matrix WHERE run_id IN (SELECT id FROM run WHERE execution_id = ${executionId});
DELETE FROM document_tokens WHERE document_id IN (SELECT id FROM document WHERE execution_id = ${executionId});
DELETE FROM document_accuracy WHERE exec_id = ${executionId};
