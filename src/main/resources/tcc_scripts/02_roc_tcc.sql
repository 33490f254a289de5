-- One point per distinct sequence score: sequences at or above the score count as accepted, and
-- precision and recall follow from the correct (gold) ones among them.
INSERT INTO roc_tcc (execution_id, model_score, tp, fp, fn, doc_pr, doc_rec)
SELECT x.execution_id, x.model_score, x.tp, x.fp, x.fn,
       CASE WHEN x.tp + x.fp > 0 THEN x.tp::float8 / (x.tp + x.fp) END,
       CASE WHEN x.tp + x.fn > 0 THEN x.tp::float8 / (x.tp + x.fn) END
FROM (SELECT s.execution_id, s.model AS model_score,
             (SELECT COUNT(*) FROM tcc_entity e WHERE e.execution_id = s.execution_id AND e.model >= s.model AND e.gold) AS tp,
             (SELECT COUNT(*) FROM tcc_entity e WHERE e.execution_id = s.execution_id AND e.model >= s.model AND NOT e.gold) AS fp,
             (SELECT COUNT(*) FROM tcc_entity e WHERE e.execution_id = s.execution_id AND e.model < s.model AND e.gold) AS fn
      FROM (SELECT DISTINCT execution_id, model FROM tcc_entity
            WHERE execution_id = ${executionId} AND model IS NOT NULL) s) x;
