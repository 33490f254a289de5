-- Per document: the sorted sets of gold and model span classes, their sizes, the mean sequence
-- probability and whether the two sets are equal.
INSERT INTO document_tokens (document_id, gold_set, model_set, gold_set_number, model_set_number, avg_probability, document_matched)
SELECT x.id, x.gold_set, x.model_set, x.gold_set_number, x.model_set_number, x.avg_probability,
       COALESCE(x.gold_set, '') = COALESCE(x.model_set, '')
FROM (SELECT d.id,
             (SELECT STRING_AGG(DISTINCT s.span_class, ',') FROM span s JOIN sequence q ON q.id = s.sequence_id
              WHERE q.document_id = d.id AND s.type = 'GOLD') AS gold_set,
             (SELECT STRING_AGG(DISTINCT s.span_class, ',') FROM span s JOIN sequence q ON q.id = s.sequence_id
              WHERE q.document_id = d.id AND s.type = 'MODEL') AS model_set,
             (SELECT COUNT(*) FROM span s JOIN sequence q ON q.id = s.sequence_id
              WHERE q.document_id = d.id AND s.type = 'GOLD') AS gold_set_number,
             (SELECT COUNT(*) FROM span s JOIN sequence q ON q.id = s.sequence_id
              WHERE q.document_id = d.id AND s.type = 'MODEL') AS model_set_number,
             COALESCE((SELECT AVG(q.probability) FROM sequence q WHERE q.document_id = d.id), 0) AS avg_probability
      FROM document d
      WHERE d.execution_id = ${executionId}) x;
