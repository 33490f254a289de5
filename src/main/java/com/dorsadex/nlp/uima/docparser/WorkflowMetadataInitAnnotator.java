/*
 * An annotator that writes its configured pipeline type into each CAS as a WorkflowMetadata entry,
 * stored as the enum's name. The static factory registers the WorkflowMetadata type and sets the
 * pipeline type as the engine parameter.
 */
package com.dorsadex.nlp.uima.docparser;

import com.dorsadex.nlp.uima.api.component.PipelineType;
import com.dorsadex.nlp.uima.types.WorkflowMetadata;

import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.fit.component.JCasAnnotator_ImplBase;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.fit.factory.TypeSystemDescriptionFactory;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.ResourceInitializationException;
import org.apache.uima.resource.metadata.TypeSystemDescription;

public class WorkflowMetadataInitAnnotator extends JCasAnnotator_ImplBase {
    private static final String PARAM_PIPELINE_TYPE = "pipelineType";

    /**
     * No mandatory flag or default value is given, so uimaFIT treats the parameter as required.
     */
    @ConfigurationParameter(name = PARAM_PIPELINE_TYPE)
    private PipelineType pipelineType;

    public static AnalysisEngineDescription getDescription(PipelineType pipelineType) throws ResourceInitializationException {
        // The type system is limited to WorkflowMetadata, the only type this annotator creates.
        TypeSystemDescription typeSystemDescription = TypeSystemDescriptionFactory.createTypeSystemDescription(WorkflowMetadata.class.getName());
        return AnalysisEngineFactory.createEngineDescription(
            WorkflowMetadataInitAnnotator.class,
            typeSystemDescription,
            PARAM_PIPELINE_TYPE, pipelineType
        );
    }

    @Override
    public void process(JCas jCas) throws AnalysisEngineProcessException {
        WorkflowMetadata metadata = new WorkflowMetadata(jCas);
        // The enum's name is stored, so PipelineType.PRODUCTION becomes the string "PRODUCTION".
        // Each process call adds one new metadata entry.
        metadata.setPipelineType(pipelineType.name());
        metadata.addToIndexes();
    }
}
