-- Per execution: the number of documents whose classes all match, and the mean probability.
INSERT INTO document_accuracy (exec_id, doc_ac, seq)
SELECT d.execution_id,
       SUM(CASE WHEN dt.document_matched THEN 1 ELSE 0 END),
       AVG(dt.avg_probability)
FROM document_tokens dt
         JOIN document d ON d.id = dt.document_id
WHERE d.execution_id = ${executionId}
GROUP BY d.execution_id;
