-- Per sequence: whether the model labelled every token as gold did, and the sequence score.
INSERT INTO tcc_entity (sequence_id, run_id, execution_id, gold, model)
SELECT q.id, d.run_id, d.execution_id,
       BOOL_AND(COALESCE(t.gold_label = t.model_label, FALSE)),
       MAX(q.probability)
FROM sequence q
         JOIN document d ON d.id = q.document_id
         LEFT JOIN token t ON t.sequence_id = q.id
WHERE d.execution_id = ${executionId}
GROUP BY q.id, d.run_id, d.execution_id;
