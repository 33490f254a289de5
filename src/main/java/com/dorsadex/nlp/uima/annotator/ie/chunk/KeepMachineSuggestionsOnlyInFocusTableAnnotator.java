/*
 * Within the target view, removes every Chunk that the focus table does not cover. The focus table
 * comes from getFocusTable. If that returns none, every chunk stays.
 */
package com.dorsadex.nlp.uima.annotator.ie.chunk;

import static com.dorsadex.nlp.uima.docparser.IeTagAnnotator.getFocusTable;
import static org.apache.uima.fit.factory.AnalysisEngineFactory.createEngineDescription;
import static org.apache.uima.fit.factory.TypeSystemDescriptionFactory.createTypeSystemDescription;
import static org.apache.uima.fit.util.JCasUtil.select;

import com.dorsadex.nlp.uima.types.TableAnnotation;
import com.dorsadex.nlp.uima.types.TagAnnotation;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.cas.CAS;
import org.apache.uima.fit.component.JCasAnnotator_ImplBase;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.cas.TOP;
import org.apache.uima.resource.ResourceInitializationException;
import org.apache.uima.resource.metadata.TypeSystemDescription;
import org.cleartk.ne.type.Chunk;

public class KeepMachineSuggestionsOnlyInFocusTableAnnotator extends JCasAnnotator_ImplBase {

    public static final String PARAM_TARGET_VIEW = "targetView";

    /**
     * No mandatory flag is given, so uimaFIT treats the parameter as required.
     */
    @ConfigurationParameter(name = PARAM_TARGET_VIEW)
    private String targetView;


    /**
     * Targets the default view.
     */
    public static AnalysisEngineDescription getDescription()
            throws ResourceInitializationException {
        return getDescription(CAS.NAME_DEFAULT_SOFA);
    }
    
    public static AnalysisEngineDescription getDescription(String targetView)
            throws ResourceInitializationException {
        // The type system names Chunk, TagAnnotation and a table annotations type by its qualified
        // name.
        TypeSystemDescription typeSystemDescription =
                createTypeSystemDescription(Chunk.class.getName(),
                		TagAnnotation.class.getName(),
                		"com.dorsadex.nlp.uima.types.TableAnnotations");
        return createEngineDescription(KeepMachineSuggestionsOnlyInFocusTableAnnotator.class, typeSystemDescription,
                PARAM_TARGET_VIEW, targetView);
    }
    @Override
    public void process(JCas jCas) throws AnalysisEngineProcessException {
    	// create is false, so the view is not made here and is expected to exist already.
    	JCas systemView = JCasUtil.getView(jCas, targetView, false);
    	final Optional<TableAnnotation> focusTable = getFocusTable(systemView);
    	if(focusTable.isPresent()) {
    		final TableAnnotation ta = focusTable.get();
    		// Maps each chunk to the table annotations that cover it. The map is built once, so
    		// the filter below need not search again for each chunk.
    		Map<Chunk, Collection<TableAnnotation>> index = JCasUtil.indexCovering(systemView, Chunk.class, TableAnnotation.class);
    		// A chunk stays only if the focus table is among its covering tables. Chunks covered
    		// by another table alone are removed as well.
    		select(systemView, Chunk.class).stream()
				.filter(annotation -> !index.get(annotation).contains(ta))
				.forEach(TOP::removeFromIndexes);
    	}
    }

}
