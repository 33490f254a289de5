/*
 * Turns NamedEntityMention annotations whose mention type equals a configured name into
 * CandidateAnnotations with the same span and a configured candidate type. getDescription declares
 * both types and stores the two names as parameters, and process filters the mentions and indexes
 * one candidate per match.
 */
package com.dorsadex.nlp.uima.annotator.candidates;

import com.dorsadex.nlp.uima.types.CandidateAnnotation;

import java.util.Collection;

import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.fit.component.JCasAnnotator_ImplBase;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.fit.factory.TypeSystemDescriptionFactory;
import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.ResourceInitializationException;
import org.apache.uima.resource.metadata.TypeSystemDescription;
import org.cleartk.ne.type.NamedEntityMention;

public class NamedEntity2CandidateAnnotator extends JCasAnnotator_ImplBase {

    public static final String NAMED_ENTITY_NAME = "namedEntityName";
    public static final String CANDIDATE_ENTITY_NAME = "candidateEntityName";

    @ConfigurationParameter(name = NAMED_ENTITY_NAME, mandatory = true)
    private String namedEntityName;

    @ConfigurationParameter(name = CANDIDATE_ENTITY_NAME, mandatory = true)
    private String candidateEntityName;

    /**
     * Uses the same name as both the mention type to match and the candidate type to assign.
     */
    public static AnalysisEngineDescription getDescription(String entityName) throws ResourceInitializationException {
        return getDescription(entityName, entityName);
    }

    public static AnalysisEngineDescription getDescription(String namedEntityName, String candidateEntityName)
            throws ResourceInitializationException {

        // Both types are declared, so the engine can read mentions and write candidates.
        TypeSystemDescription tsDesc = TypeSystemDescriptionFactory.createTypeSystemDescription(
                new String[]{
                        CandidateAnnotation.class.getName(),
                        NamedEntityMention.class.getName()
                }
        );

        return AnalysisEngineFactory.createEngineDescription(NamedEntity2CandidateAnnotator.class, tsDesc,
                NamedEntity2CandidateAnnotator.NAMED_ENTITY_NAME, namedEntityName,
                NamedEntity2CandidateAnnotator.CANDIDATE_ENTITY_NAME, candidateEntityName
        );
    }

    @Override
    public void process(JCas jCas) throws AnalysisEngineProcessException {
        Collection<NamedEntityMention> entities = JCasUtil.select(jCas, NamedEntityMention.class);
        for(NamedEntityMention entity: entities) {
            // The comparison is exact and case-sensitive, and is called on the configured name.
            // For example, with namedEntityName "PERSON", a mention of type "person" is skipped.
            if (namedEntityName.equals(entity.getMentionType())) {
                // Each matching mention yields exactly one candidate. Two mentions with the same
                // span yield two candidates.
                createCandidate(jCas, entity.getBegin(), entity.getEnd(), candidateEntityName).addToIndexes();
            }
        }
    }

    /**
     * Returns the candidate without indexing it. The caller adds it to the indexes.
     */
    private static CandidateAnnotation createCandidate(JCas jCas, int begin, int end, String type) {
        CandidateAnnotation candidate = new CandidateAnnotation(jCas);

        candidate.setFieldType(type);
        candidate.setBegin(begin);
        candidate.setEnd(end);

        return candidate;
    }
}
