/*
 * Wires up the resource provider hypermodel: a search space, the annotators, feature extractors,
 * post-processors, classifier, parser and data writer parameter. The parameter space refers to the
 * other methods by their @Named values. Every required dimension is included, plus exactly one of
 * the two language-model extractors per candidate. Dictionary-backed components load CSV resources
 * through the configuration context, so those files must exist at the given resource paths.
 */
package com.dorsadex.automl.hypermodel.classify.multi.test.provider;

import com.google.common.collect.Lists;
import com.dorsadex.automl.hypermodel.classify.multi.test.provider.fe.ContainsKeywordsFE;
import com.dorsadex.automl.hypermodel.classify.multi.test.provider.processing.CompanyNamesPostProcessing;
import com.dorsadex.nlp.automl.docparser.AutoMLDocumentParser;
import com.dorsadex.nlp.automl.docparser.AutoMLDocumentParsers;
import com.dorsadex.nlp.uima.api.writer.AutoMLUnifiedPerDocumentDataWriter;
import com.dorsadex.nlp.uima.fe.CoveredTextLengthFE;
import com.dorsadex.nlp.uima.fe.context.Context;
import com.dorsadex.nlp.uima.fe.context.ContextFeatureExtractor;
import com.dorsadex.nlp.uima.fe.context.operation.Operations;
import com.dorsadex.nlp.uima.workflow.languageModel.nbsvm.LanguageModelExtractors;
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
import com.dorsadex.vds.sdk.nlp.component.dictionary.DictionaryProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * The class contains configuration for resource provider classification hypermodel.
 */
@ModelConfiguration
public class ResourceProviderClassifyHyperModelConfig {

    @Named("parameterSpace")
    public ParameterSpace configureHPO(DefaultComponentRegistry registry, IeConfigurationContext configurationContext) {
        return new ParameterSpace.Builder()
                .add(Dimensions.required("annotators"))
                .add(Dimensions.required("featureExtractors"))
                .add(Dimensions.selectOne("featureExtractorsLmMnb", "featureExtractorsLMTfidf"))
                .add(Dimensions.required("postProcessors"))
                .build();
    }

    @Named("annotators")
    public List<Annotator> annotators(ConfigurationContext context) {
        List<Annotator> annotatorList = new ArrayList<Annotator>();
        // Newline splitting yields sentences first, and token matching then runs inside them, so
        // this order must stay.
        annotatorList.add(new SplitterTokenAnnotator(Sentence.class, Content.class, "\\n"));
        annotatorList.add(new MatcherTokenAnnotator(Token.class, Sentence.class, "([a-zA-Z_]+)"));
        // Marks dictionary hits as company_name entities, reading terms from columns 0 and 1 of
        // the company names CSV. These entities feed the length feature below.
        annotatorList.add(new AhoCorasickDictionaryNerAnnotator(
                "company_name",
                (DictionaryProvider) new CsvDictionaryKeywordProvider(context.getResource("/dictionaries/CompanyNames.csv"))
                        .setCsvColumnsToCollect(0, 1)
        ));
        return annotatorList;


    }

    @Named("featureExtractors")
    public List<FeatureExtractor> getFeaturExtractors(IeConfigurationContext context) {
        List<FeatureExtractor> featureExtractors = new ArrayList<>();
        // Emits the covered text length of each NamedEntity, for example 9 for "Microsoft".
        featureExtractors.add(new ContextFeatureExtractor.Builder()
                .contextClass(NamedEntity.class)
                .featureExtractor(new CoveredTextLengthFE())
                .addContext(new Context.Builder().operation(Operations.covered(NamedEntity.class)).build())
                .build());
        // Adds a keyword presence feature built from the first CSV column of the Microsoft keyword
        // list.
        featureExtractors.add(new ContainsKeywordsFE((DictionaryProvider) new CsvDictionaryKeywordProvider(context.getResource("/ref-data/MicrosoftKeywords.csv"))
                .setCsvColumnsToCollect(0)));
        return featureExtractors;
    }

    @Named("featureExtractorsLmMnb")
    public FeatureExtractor featureExtractorsMnb() {
        // Built with argument 1, this extractor is used instead of the TF-IDF extractor when the
        // search picks this dimension.
        return LanguageModelExtractors.mnbSkipNgrams(1);
    }

    @Named("featureExtractorsLMTfidf")
    public FeatureExtractor featureExtractorsTfidf() {
        return LanguageModelExtractors.tfidf();
    }


    @Named("postProcessors")
    public List<Processor> getPostProcessors(IeConfigurationContext context) {
        // Post-processing uses the corrections read from column 0 of the corrections CSV.
        return Lists.newArrayList(new CompanyNamesPostProcessing(
                (DictionaryProvider) new CsvDictionaryKeywordProvider(context.getResource("/ref-data/CompanyNamesCorrections.csv"))
                        .setCsvColumnsToCollect(0)
        ));

    }

    /**
     * Names the per-document unified writer as the data writer class, as the presentation
     * configuration does.
     */
    @Named("otherParameters")
    public HpoParameters otherParameters() {
        return new HpoParameters.Builder()
                .parameter("dataWriterClassName", AutoMLUnifiedPerDocumentDataWriter.class)
                .build();
    }

    @Named("mlConfig")
    public Classifier mlConfig(DefaultConfigurationContext configurationContext) {
        // Uses the same L1R_L2LOSS_SVC solver as the presentation model, but without the quietMode
        // call made there.
        return new LiblinearClassifier.Builder()
                .solver(LiblinearClassifier.Solver.L1R_L2LOSS_SVC)
                .build();


    }

    /**
     * Uses the same classification parser as the presentation configuration.
     */
    @Named("autoMLDocumentParser")
    public AutoMLDocumentParser autoMLDocumentParser(){
        return AutoMLDocumentParsers.getClassificationParser();
    }
}
