-- Per run: how many documents had each pair of gold and model class sets.
INSERT INTO confusion_matrix (run_id, gold_set, model_set, matched, gold, model_total, gold_total, gold_tag_number, model_tag_number)
SELECT d.run_id, dt.gold_set, dt.model_set,
       SUM(CASE WHEN dt.document_matched THEN 1 ELSE 0 END),
       COUNT(*),
       SUM(dt.model_set_number),
       SUM(dt.gold_set_number),
       MAX(dt.gold_set_number),
       MAX(dt.model_set_number)
FROM document_tokens dt
         JOIN document d ON d.id = dt.document_id
WHERE d.execution_id = ${executionId}
GROUP BY d.run_id, dt.gold_set, dt.model_set;
