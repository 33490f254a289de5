-- Removes the aggregated span statistics of execution ${executionId} (run first by AggregationService
-- so aggregation can be repeated, and by DeleteService before the execution is deleted).
DELETE FROM sum_tag WHERE run_id IN (SELECT id FROM run WHERE execution_id = ${executionId});
DELETE FROM span_sum WHERE run_id IN (SELECT id FROM run WHERE execution_id = ${executionId});
DELETE FROM confusion_matrix WHERE run_id IN (SELECT id FROM run WHERE execution_id = ${executionId});
DELETE FROM document_tokens WHERE document_id IN (SELECT id FROM document WHERE execution_id = ${executionId});
DELETE FROM experiment_comparison_data WHERE execution_id = ${executionId};
