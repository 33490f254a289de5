-- Deletes execution ${executionId} with every row that refers to it (DeleteService runs the aggregation
-- delete scripts of its parse type first).
DELETE FROM tcc_entity WHERE execution_id = ${executionId};
DELETE FROM roc_tcc WHERE execution_id = ${executionId};
DELETE FROM document_accuracy WHERE exec_id = ${executionId};
DELETE FROM experiment_comparison_data WHERE execution_id = ${executionId};
DELETE FROM document_tokens WHERE document_id IN (SELECT id FROM document WHERE execution_id = ${executionId});
DELETE FROM sum_tag WHERE run_id IN (SELECT id FROM run WHERE execution_id = ${executionId});
DELETE FROM span_sum WHERE run_id IN (SELECT id FROM run WHERE execution_id = ${executionId});
DELETE FROM confusion_matrix WHERE run_id IN (SELECT id FROM run WHERE execution_id = ${executionId});
DELETE FROM threshold WHERE point_id IN (SELECT id FROM point WHERE execution_id = ${executionId});
DELETE FROM point WHERE execution_id = ${executionId};
DELETE FROM pr_field_point WHERE execution_id = ${executionId};
DELETE FROM pr_field_run WHERE field_id IN (SELECT id FROM field WHERE execution_id = ${executionId});
DELETE FROM field_accuracy WHERE field_id IN (SELECT id FROM field WHERE execution_id = ${executionId});
DELETE FROM field_result_score WHERE field_result_id IN
    (SELECT r.id FROM field_result r JOIN field f ON f.id = r.field_id WHERE f.execution_id = ${executionId});
DELETE FROM field_result WHERE field_id IN (SELECT id FROM field WHERE execution_id = ${executionId});
DELETE FROM field WHERE execution_id = ${executionId};
DELETE FROM document_result WHERE execution_id = ${executionId};
DELETE FROM token WHERE sequence_id IN
    (SELECT q.id FROM sequence q JOIN document d ON d.id = q.document_id WHERE d.execution_id = ${executionId});
DELETE FROM span WHERE sequence_id IN
    (SELECT q.id FROM sequence q JOIN document d ON d.id = q.document_id WHERE d.execution_id = ${executionId});
DELETE FROM sequence WHERE document_id IN (SELECT id FROM document WHERE execution_id = ${executionId});
DELETE FROM document WHERE execution_id = ${executionId};
DELETE FROM precision_recall_dashboard WHERE execution_id = ${executionId};
DELETE FROM filter_experiment WHERE exec_id = ${executionId};
DELETE FROM roc_data WHERE run_id IN (SELECT id FROM run WHERE execution_id = ${executionId});
DELETE FROM extractors WHERE execution_id = ${executionId};
DELETE FROM run WHERE execution_id = ${executionId};
DELETE FROM execution WHERE id = ${executionId};
