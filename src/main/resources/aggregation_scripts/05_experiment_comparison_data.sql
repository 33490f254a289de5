-- Per execution: span totals and the mean sequence probability, for comparing experiments.
INSERT INTO experiment_comparison_data (execution_id, execution_name, data_type, avg_prob, tp, gold, model)
SELECT e.id, e.execution_name, 'Span',
       COALESCE((SELECT AVG(q.probability) FROM sequence q JOIN document d ON d.id = q.document_id
                 WHERE d.execution_id = e.id), 0),
       COALESCE(SUM(t.true_positive), 0), COALESCE(SUM(t.gold), 0), COALESCE(SUM(t.model), 0)
FROM execution e
         LEFT JOIN run r ON r.execution_id = e.id
         LEFT JOIN sum_tag t ON t.run_id = r.id
WHERE e.id = ${executionId}
GROUP BY e.id, e.execution_name;
