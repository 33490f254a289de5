-- Per run and span class: matched gold spans, gold spans and model spans.
INSERT INTO sum_tag (run_id, gold_label, true_positive, gold, model, type)
SELECT d.run_id,
       s.span_class,
       SUM(CASE WHEN s.type = 'GOLD' AND s.matched THEN 1 ELSE 0 END),
       SUM(CASE WHEN s.type = 'GOLD' THEN 1 ELSE 0 END),
       SUM(CASE WHEN s.type = 'MODEL' THEN 1 ELSE 0 END),
       'Span'
FROM span s
         JOIN sequence q ON q.id = s.sequence_id
         JOIN document d ON d.id = q.document_id
WHERE d.execution_id = ${executionId}
GROUP BY d.run_id, s.span_class;
