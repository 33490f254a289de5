/*
 * Determines a document's gold category and records it twice: as the text of the goldView view,
 * and as a ClassifiedGoldDocument annotation spanning the whole source text in the gold data CAS.
 * The category comes from CsvGoldValueExtractor applied to the document text, read either as JSON
 * or as a CSV row at goldIndex. When currentClass is set, every other category collapses into one
 * negative label. The result is trimmed and optionally lower-cased before it is stored.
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

/**
 * The annotator stores the document's gold category in the gold view and gold data CAS
 */
public class ClassificationGoldAnnotator extends JCasAnnotator_ImplBase {

    /**
     * Prefix of the negative label: with currentClass "Sports", a document whose gold is
     * "Politics" is stored as "Not_Sports".
     */
    public static final String NEGATIVE_CLASS_PREFIX = "Not_";

    private static final String PARAM_GOLD_INDEX = "goldIndex";
    /**
     * Zero-based CSV column holding the gold value; the default 1 selects the second column.
     */
    @ConfigurationParameter(
            name = PARAM_GOLD_INDEX,
            mandatory = false,
            defaultValue = "1"
    )
    private int goldIndex;

    private static final String PARAM_LOWER_CASE = "lowerCase";
    @ConfigurationParameter(
            name = PARAM_LOWER_CASE,
            mandatory = false,
            defaultValue = "false"
    )
    private boolean lowerCase;

    /**
     * Optional; when it is blank or absent, gold values are kept as extracted.
     */
    private static final String PARAM_CURRENT_CLASS = "currentClass";
    @ConfigurationParameter(
            name = PARAM_CURRENT_CLASS,
            mandatory = false
    )
    private String currentClass;

    /**
     * The type system description lists only ClassifiedGoldDocument and WorkflowMetadata, the
     * types this annotator writes.
     */
    public static AnalysisEngineDescription getDescription(final int goldIndex, final boolean lowerCase,
                                                           final String currentClass) throws ResourceInitializationException {
        TypeSystemDescription typeSystemDescription = TypeSystemDescriptionFactory.createTypeSystemDescription(
                ClassifiedGoldDocument.class.getName(),
                WorkflowMetadata.class.getName());

        return AnalysisEngineFactory.createEngineDescription(ClassificationGoldAnnotator.class, typeSystemDescription,
                PARAM_GOLD_INDEX, goldIndex,
                PARAM_LOWER_CASE, lowerCase,
                PARAM_CURRENT_CLASS, currentClass);
    }

    @Override
    public void process(final JCas jcas) throws AnalysisEngineProcessException {
        // The text of _InitialView sets the end offset of the gold annotation.
        final JCas sourceView = JCasUtil.getView(jcas, "_InitialView", true);
        final String fileText = sourceView.getDocumentText();
        final String goldValue = getGoldFromCsv(jcas);
        storeGoldDocument(jcas, fileText, goldValue);
    }

    private String getGoldFromCsv(final JCas jcas) throws AnalysisEngineProcessException {
        // The extractor returns an empty string when the CSV row has no column at goldIndex, and
        // "_EMPTY_" for a blank value.
        String goldValue = new CsvGoldValueExtractor().getGoldValue(ReaderUtils.getDocumentText(jcas), goldIndex);
        // The comparison is exact and case-sensitive and runs before trimming or lower-casing, so
        // a gold of "Sports " does not match "Sports".
        if (StringUtils.isNotBlank(currentClass) && !currentClass.equals(goldValue)) {
            goldValue = NEGATIVE_CLASS_PREFIX + currentClass;
        }
        return goldValue;
    }

    private void storeGoldDocument(final JCas jcas, final String fileText, final String gold) {
        String category = gold.trim();
        if (lowerCase) {
            category = category.toLowerCase();
        }
        final JCas goldView = JCasUtil.getView(jcas, "goldView", true);
        // set gold value as view data
        goldView.setDocumentText(category);

        final JCas goldDataCas = DocumentParserUtils.getGoldDataCas(jcas);
        // The annotation spans offsets 0 to the source text length and carries a fixed score of
        // 1.0.
        final ClassifiedGoldDocument classifiedGoldDocument = new ClassifiedGoldDocument(goldDataCas, 0, fileText.length());
        classifiedGoldDocument.setCategory(category);
        classifiedGoldDocument.setScore(1.0d);
        classifiedGoldDocument.addToIndexes();
    }

}
