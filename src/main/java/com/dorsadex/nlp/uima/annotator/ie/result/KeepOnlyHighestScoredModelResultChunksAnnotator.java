/*
 * Keeps only the highest-scoring ModelResultChunk in the CAS and removes the rest from the
 * indexes. Nothing changes when there are zero or one.
 */
package com.dorsadex.nlp.uima.annotator.ie.result;

import static java.util.Comparator.comparingDouble;
import static org.apache.uima.fit.util.JCasUtil.select;

import com.dorsadex.nlp.uima.api.component.DescriptionBuilder;
import com.dorsadex.nlp.uima.types.ModelResultChunk;

import java.util.Collection;

import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.fit.component.JCasAnnotator_ImplBase;
import org.apache.uima.jcas.JCas;

public class KeepOnlyHighestScoredModelResultChunksAnnotator extends JCasAnnotator_ImplBase {

    @Override
    public void process(JCas jCas) throws AnalysisEngineProcessException {
        Collection<ModelResultChunk> chunks;

        // The result of select is assigned inside the condition so the same collection is reused
        // below. A size of 0 or 1 skips all work.
        if ((chunks = select(jCas, ModelResultChunk.class)).size() > 1) {
            // Stream.max keeps the first of equal maxima, so on a tie the chunk met earliest in
            // iteration order survives.
            chunks.stream().max(comparingDouble(ModelResultChunk::getScore)).ifPresent(chunk ->
                    chunks.forEach(rc -> {
                        // Every chunk other than the chosen one is removed from the indexes.
                        if (!chunk.equals(rc)) {
                            rc.removeFromIndexes();
                        }

                    }));
        }
    }

    public static class Builder extends DescriptionBuilder<KeepOnlyHighestScoredModelResultChunksAnnotator> {

        public Builder() {
            // A null description is passed on to DescriptionBuilder.
            this(null);
        }

        /**
         * This constructor shall be called from children builders
         *
         * @param description - description for the builder
         */
        public Builder(String description) {
            super(KeepOnlyHighestScoredModelResultChunksAnnotator.class, description);
        }


    }

}
