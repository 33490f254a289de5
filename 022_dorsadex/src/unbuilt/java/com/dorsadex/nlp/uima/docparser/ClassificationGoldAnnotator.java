/*
 * Labels each document with one gold category for classification. It pulls the gold value out of
 * the document text with CsvGoldValueExtractor and may collapse it to a one-versus-rest label. It
 * then writes the category into a gold view and adds a ClassifiedGoldDocument annotation with
 * score 1.0. When currentClass is set, every document whose gold value differs from it gets the
 * label Not_ followed by that class.
 */
package com.dorsadex.nlp.uima.docparser;

import com.dorsadex.nlp.uima.types.ClassifiedGoldDocument;
import com.dorsadex.nlp.uima.types.WorkflowMetadata;
import com.dorsadex.nlp.uima.util.DocumentParserUtils;

import org.apache.commons.lang3.StringUtils;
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

@Deprecated
public class ClassificationGoldAnnotator extends JCasAnnotator_ImplBase {
    /**
     * Put in front of currentClass to form the negative label, e.g. currentClass "Sports" gives
     * "Not_Sports".
     */
    public static final String NEGATIVE_CLASS_PREFIX = "Not_";

    private static final String PARAM_GOLD_INDEX = "goldIndex";
    private static final String PARAM_LOWER_CASE = "lowerCase";
    private static final String PARAM_CURRENT_CLASS = "currentClass";

    /**
     * Zero-based CSV column that holds the gold value; the default 1 is the second column. JSON
     * input does not use it.
     */
    @ConfigurationParameter(name = PARAM_GOLD_INDEX, mandatory = false, defaultValue = "1")
    private int goldIndex;

    @ConfigurationParameter(name = PARAM_LOWER_CASE, mandatory = false, defaultValue = "false")
    private boolean lowerCase;

    /**
     * Optional; when it is blank or unset, every gold value is kept as it is.
     */
    @ConfigurationParameter(name = PARAM_CURRENT_CLASS, mandatory = false)
    private String currentClass;

    public static AnalysisEngineDescription getDescription(int goldIndex, boolean lowerCase, String currentClass)
            throws ResourceInitializationException {
        TypeSystemDescription typeSystem = TypeSystemDescriptionFactory.createTypeSystemDescription(
                ClassifiedGoldDocument.class.getName(),
                WorkflowMetadata.class.getName());
        return AnalysisEngineFactory.createEngineDescription(
                ClassificationGoldAnnotator.class,
                typeSystem,
                PARAM_GOLD_INDEX, goldIndex,
                PARAM_LOWER_CASE, lowerCase,
                PARAM_CURRENT_CLASS, currentClass);
    }

    @Override
    public void process(JCas cas) throws AnalysisEngineProcessException {
        // The third argument creates the initial view if it is missing; the length of its text
        // becomes the end offset of the gold annotation.
        JCas sourceCas = JCasUtil.getView(cas, "_InitialView", true);
        String text = sourceCas.getDocumentText();

        String gold = getGoldValue(cas);
        // The comparison uses the raw extracted value, before addGoldDocument trims and
        // lower-cases it, so " Sports" with currentClass "Sports" still becomes "Not_Sports".
        if (StringUtils.isNotBlank(currentClass) && !currentClass.equals(gold)) {
            gold = NEGATIVE_CLASS_PREFIX + currentClass;
        }

        addGoldDocument(cas, text, gold);
    }

    private String getGoldValue(JCas cas) throws AnalysisEngineProcessException {
        return new CsvGoldValueExtractor().getGoldValue(
                ReaderUtils.getDocumentText(cas), goldIndex);
    }

    private void addGoldDocument(JCas cas, String text, String gold) {
        String category = gold.trim();
        if (lowerCase) {
            category = category.toLowerCase();
        }
        // The category string itself becomes the text of goldView, which is created when missing.
        JCas goldCas = JCasUtil.getView(cas, "goldView", true);
        goldCas.setDocumentText(category);
        // goldCas is replaced here, so the annotation is indexed in the CAS returned by
        // DocumentParserUtils.getGoldDataCas.
        goldCas = DocumentParserUtils.getGoldDataCas(cas);

        // The offsets cover the full length of the source document, not the length of the category
        // string.
        ClassifiedGoldDocument annotation = new ClassifiedGoldDocument(goldCas, 0, text.length());
        annotation.setCategory(category);
        annotation.setScore(1.0);
        annotation.addToIndexes();
    }
}
