-- Per document: the sorted sets of gold and model classes, their sizes, the mean sequence
-- probability and whether the two sets are equal.
INSERT INTO document_tokens (document_id, gold_set, model_set, gold_set_number, model_set_number, avg_probability, document_matched)
SELECT x.id, x.gold_set, x.model_set, x.gold_set_number, x.model_set_number, x.avg_probability,
       COALESCE(x.gold_set, '') = COALESCE(x.model_set, '')
FROM (SELECT d.id,
             STRING_AGG(DISTINCT t.gold_label, ',') AS gold_set,
             STRING_AGG(DISTINCT t.model_label, ',') AS model_set,
             COUNT(DISTINCT t.gold_label) AS gold_set_number,
             COUNT(DISTINCT t.model_label) AS model_set_number,
             COALESCE(AVG(q.probability), 0) AS avg_probability
      FROM document d
               JOIN sequence q ON q.document_id = d.id
               LEFT JOIN token t ON t.sequence_id = q.id
      WHERE d.execution_id = ${executionId}
      GROUP BY d.id) x;
