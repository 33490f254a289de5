-- Per run: span precision and recall over all classes.
INSERT INTO span_sum (run_id, precision1, recall)
SELECT t.run_id,
       CASE WHEN SUM(t.model) > 0 THEN SUM(t.true_positive)::float8 / SUM(t.model) END,
       CASE WHEN SUM(t.gold) > 0 THEN SUM(t.true_positive)::float8 / SUM(t.gold) END
FROM sum_tag t
         JOIN run r ON r.id = t.run_id
WHERE r.execution_id = ${executionId}
GROUP BY t.run_id;
