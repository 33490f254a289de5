-- Per run and class: correctly classified tokens, gold tokens and model tokens of that class.
INSERT INTO sum_tag (run_id, gold_label, true_positive, gold, model, type)
SELECT c.run_id, c.label,
       SUM(CASE WHEN t.gold_label = c.label AND t.model_label = c.label THEN 1 ELSE 0 END),
       SUM(CASE WHEN t.gold_label = c.label THEN 1 ELSE 0 END),
       SUM(CASE WHEN t.model_label = c.label THEN 1 ELSE 0 END),
       'Token'
FROM (SELECT DISTINCT d.run_id, l.label
      FROM token t
               JOIN sequence q ON q.id = t.sequence_id
               JOIN document d ON d.id = q.document_id
               CROSS JOIN LATERAL (VALUES (t.gold_label), (t.model_label)) l(label)
      WHERE d.execution_id = ${executionId} AND l.label IS NOT NULL) c
         JOIN document d ON d.run_id = c.run_id
         JOIN sequence q ON q.document_id = d.id
         JOIN token t ON t.sequence_id = q.id
GROUP BY c.run_id, c.label;
