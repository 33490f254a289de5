/*
 * Assembles a text-classification hypermodel from named components. The parameter space lists
 * which components make up each candidate configuration. The annotators split content into
 * newline-separated sentences, tokenize them, and tag company names from a CSV dictionary. The
 * feature extractors then read those company-name entities, keyword matches and one of two
 * language-model extractors, and a liblinear L1-regularized SVM is trained on the result. A
 * post-processor driven by a corrections CSV runs last. All three CSV files are loaded through the
 * configuration context, so each must be reachable at its given path.
 */
package com.dorsadex.vds.nlp.hypermodel.classify.multi.test.provider;

import com.google.common.collect.Lists;
import com.dorsadex.nlp.uima.api.writer.AutoMLUnifiedPerDocumentDataWriter;
import com.dorsadex.nlp.uima.docparser.DocumentParser;
import com.dorsadex.nlp.uima.docparser.DocumentParsers;
import com.dorsadex.nlp.uima.fe.context.Context;
import com.dorsadex.nlp.uima.fe.context.ContextFeatureExtractor;
import com.dorsadex.nlp.uima.fe.context.operation.Operations;
import com.dorsadex.nlp.uima.pipeline.dividends.classifier.DynamicDividendsClassifierFeatures;
import com.dorsadex.nlp.uima.workflow.languageModel.nbsvm.LanguageModelExtractors;
import com.dorsadex.vds.nlp.fe.TrimmedCoveredTextFE;
import com.dorsadex.vds.nlp.hypermodel.classify.multi.test.provider.fe.ContainsKeywordsFE;
import com.dorsadex.vds.nlp.hypermodel.classify.multi.test.provider.processing.CompanyNamesPostProcessing;
import com.dorsadex.vds.nlp.model.configuration.DefaultComponentRegistry;
import com.dorsadex.vds.nlp.model.configuration.DefaultConfigurationContext;
import com.dorsadex.vds.nlp.model.configuration.hpo.HpoParameters;
import com.dorsadex.vds.sdk.api.hpo.Dimensions;
import com.dorsadex.vds.sdk.api.hpo.ParameterSpace;
import com.dorsadex.vds.sdk.api.hypermodel.ConfigurationContext;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.ModelConfiguration;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Named;
import com.dorsadex.vds.sdk.api.ml.Classifier;
import com.dorsadex.vds.sdk.api.nlp.annotator.Annotator;
import com.dorsadex.vds.sdk.api.nlp.configuration.IeConfigurationContext;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.model.Content;
import com.dorsadex.vds.sdk.api.nlp.model.NamedEntity;
import com.dorsadex.vds.sdk.api.nlp.model.Sentence;
import com.dorsadex.vds.sdk.api.nlp.model.Token;
import com.dorsadex.vds.sdk.api.nlp.processing.Processor;
import com.dorsadex.vds.sdk.ml.liblinear.LiblinearClassifier;
import com.dorsadex.vds.sdk.nlp.component.annotator.ner.AhoCorasickDictionaryNerAnnotator;
import com.dorsadex.vds.sdk.nlp.component.annotator.tokenizer.MatcherTokenAnnotator;
import com.dorsadex.vds.sdk.nlp.component.annotator.tokenizer.SplitterTokenAnnotator;
import com.dorsadex.vds.sdk.nlp.component.dictionary.CsvDictionaryKeywordProvider;

import java.util.ArrayList;
import java.util.List;

@ModelConfiguration
public class ResourceProviderClassifyHyperModelConfig {

    /**
     * The required dimensions always bring in the annotators, the base feature extractors and the
     * post-processors. The only choice this space offers is which language-model extractor is
     * added.
     */
    @Named("parameterSpace")
    public ParameterSpace configureHPO(DefaultComponentRegistry registry, IeConfigurationContext configurationContext) {
        // Every name here must match a @Named method in this class. Each configuration takes
        // exactly one of the two language-model extractors, alongside all the required components.
        return new ParameterSpace.Builder()
                .add(Dimensions.required("annotators"))
                .add(Dimensions.required("featureExtractors"))
                .add(Dimensions.selectOne("featureExtractorsLmMnb", "featureExtractorsLMTfidf"))
                .add(Dimensions.required("postProcessors"))
                .build();
    }

    @Named("annotators")
    public List<Annotator> annotators(ConfigurationContext context) {
        List<Annotator> annotatorList = new ArrayList<>();
        // Sentence splitting must stay ahead of tokenization, because tokens are matched within
        // Sentence.
        annotatorList.add(new SplitterTokenAnnotator(Sentence.class, Content.class, "\\n"));
        // The token pattern keeps only runs of ASCII letters and underscores. For example,
        // "Micro-soft 365" yields the tokens "Micro" and "soft", and the number is dropped.
        annotatorList.add(new MatcherTokenAnnotator(Token.class, Sentence.class, "([a-zA-Z_]+)"));

        // Dictionary matches from columns 0 and 1 of CompanyNames.csv are annotated with the type
        // "company_name".
        annotatorList.add(new AhoCorasickDictionaryNerAnnotator("company_name",
                new CsvDictionaryKeywordProvider(context.getResource("/dictionaries/CompanyNames.csv"))
                        .setCsvColumnsToCollect(0, 1)));
        return annotatorList;
    }

    /**
     * Both extractors here are part of every configuration, because "featureExtractors" is a
     * required dimension. The NamedEntity extractor only finds spans that the dictionary annotator
     * in annotators() has already produced.
     */
    @Named("featureExtractors")
    public List<FeatureExtractor> getFeaturExtractors(IeConfigurationContext context) {
        List<FeatureExtractor> featureExtractors = new ArrayList<>();

        // NerCoveredText: the trimmed covered text of each NamedEntity (the company_name hits above).
        featureExtractors.add(new ContextFeatureExtractor.Builder()
                .contextClass(NamedEntity.class)
                .featureExtractor(new TrimmedCoveredTextFE())
                .addContext(new Context.Builder().operation(Operations.covered(NamedEntity.class)).build())
                .build());

        // Only the first CSV column of MicrosoftKeywords.csv is collected as the keyword list that
        // ContainsKeywordsFE tests against.
        featureExtractors.add(
                new ContainsKeywordsFE(
                        new CsvDictionaryKeywordProvider(context.getResource("/ref-data/MicrosoftKeywords.csv"))
                                .setCsvColumnsToCollect(0)
        ));
        return featureExtractors;
    }


    @Named("featureExtractorsLmMnb")
    public FeatureExtractor featureExtractorsMnb() {
        // Chosen by the selectOne dimension as the alternative to the TF-IDF extractor below.
        return LanguageModelExtractors.mnbSkipNgrams(1);
    }

    /**
     * This is the TF-IDF alternative in the selectOne dimension. Unlike the MNB extractor above,
     * it takes no argument.
     */
    @Named("featureExtractorsLMTfidf")
    public FeatureExtractor featureExtractorsTfidf() {
        return LanguageModelExtractors.tfidf();
    }

    /**
     * There is a single post-processor, built from column 0 of CompanyNamesCorrections.csv. It is
     * returned in a new mutable list.
     */
    @Named("postProcessors")
    public List<Processor> getPostProcessors(IeConfigurationContext context) {
        return Lists.newArrayList(
                new CompanyNamesPostProcessing(
                        new CsvDictionaryKeywordProvider(context.getResource("/ref-data/CompanyNamesCorrections.csv"))
                                .setCsvColumnsToCollect(0))
        );
    }

    @Named("otherParameters")
    public HpoParameters otherParameters() {
        return new HpoParameters.Builder()
                .parameter("dataWriterClassName", AutoMLUnifiedPerDocumentDataWriter.class)
                .parameter("featureExtractorAnnotatorClass", DynamicDividendsClassifierFeatures.class)
                .build();
    }

    /**
     * The solver matches the presentation model, but quietMode is left off, so any solver output
     * is not suppressed here.
     */
    @Named("mlConfig")
    public Classifier mlConfig(DefaultConfigurationContext configurationContext) {
        // Uses the same solver as the presentation model but without quietMode.
        return new LiblinearClassifier.Builder()
                .solver(LiblinearClassifier.Solver.L1R_L2LOSS_SVC)
                .build();
    }

    /**
     * This is the same classification parser that the presentation configuration returns. Changing
     * it here does not change that configuration.
     */
    @Named("documentParser")
    public DocumentParser documentParser() {
        return DocumentParsers.getClassificationParser();
    }
}
