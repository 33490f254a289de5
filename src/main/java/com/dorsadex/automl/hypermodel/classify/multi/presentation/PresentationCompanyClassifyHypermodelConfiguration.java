/*
 * Declares the named components for presentation company classification: a document parser, a data
 * writer parameter, a liblinear classifier, a two-step annotator chain and three keyword feature
 * extractors. Pipeline settings come in from the shared pipeline configuration. Annotators run in
 * list order, so sentences exist before tokens are matched inside them, and the feature extractors
 * then test those sentences. The components are addressed by their @Named values, so renaming a
 * value changes how they are wired.
 */
package com.dorsadex.automl.hypermodel.classify.multi.presentation;

import com.dorsadex.nlp.automl.docparser.AutoMLDocumentParser;
import com.dorsadex.nlp.automl.docparser.AutoMLDocumentParsers;
import com.dorsadex.nlp.uima.api.writer.AutoMLUnifiedPerDocumentDataWriter;
import com.dorsadex.nlp.uima.fe.context.Context;
import com.dorsadex.nlp.uima.fe.context.ContextFeatureExtractor;
import com.dorsadex.nlp.uima.fe.context.operation.Operations;
import com.dorsadex.nlp.uima.fe.token.ElementTextRegexFE;
import com.dorsadex.vds.nlp.model.configuration.hpo.HpoParameters;
import com.dorsadex.vds.sdk.api.hypermodel.ConfigurationContext;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Import;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.ModelConfiguration;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Named;
import com.dorsadex.vds.sdk.api.ml.Classifier;
import com.dorsadex.vds.sdk.api.nlp.annotator.Annotator;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.model.Content;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.Sentence;
import com.dorsadex.vds.sdk.api.nlp.model.Token;
import com.dorsadex.vds.sdk.ml.liblinear.LiblinearClassifier;
import com.dorsadex.vds.sdk.nlp.component.annotator.tokenizer.MatcherTokenAnnotator;
import com.dorsadex.vds.sdk.nlp.component.annotator.tokenizer.SplitterTokenAnnotator;

import java.util.ArrayList;
import java.util.List;

/**
 * The import brings in minFeaturesFrequency alongside the components declared below.
 */
@ModelConfiguration
@Import(configurations = {
        @Import.Configuration(PresentationClassificationPipelineConfiguration.class),
})
public class PresentationCompanyClassifyHypermodelConfiguration {

    @Named("autoMLDocumentParser")
    public AutoMLDocumentParser autoMLDocumentParser(){
        return AutoMLDocumentParsers.getClassificationParser();
    }

    @Named("otherParameters")
    public HpoParameters otherParameters() {
        return new HpoParameters.Builder()
                .parameter("dataWriterClassName", AutoMLUnifiedPerDocumentDataWriter.class)
                .build();
    }

    @Named("mlConfig")
    public Classifier mlConfig() {
        // L1-regularized L2-loss SVC tends to drive the weights of unhelpful features to zero, and
        // quiet mode suppresses solver output.
        return new LiblinearClassifier.Builder()
                .solver(LiblinearClassifier.Solver.L1R_L2LOSS_SVC)
                .quietMode()
                .build();
    }

    @Named("annotators")
    public List<Annotator> annotators(ConfigurationContext context) {
        List<Annotator> annotatorList = new ArrayList<Annotator>();
        // Splits content at each newline, so every line becomes a Sentence. This must come before
        // token matching, which searches within sentences.
        annotatorList.add(new SplitterTokenAnnotator(Sentence.class, Content.class, "\\n"));
        // Tokens are runs of letters and underscores only, so for "Intel i7 CPU" the tokens are
        // "Intel", "i" and "CPU", and the digit is dropped.
        annotatorList.add(new MatcherTokenAnnotator(Token.class, Sentence.class, "([a-zA-Z_]+)"));
        return annotatorList;
    }

    @Named("featureExtractors")
    public List<FeatureExtractor<Element>> featureExtractors(ConfigurationContext context) {
        List<FeatureExtractor<Element>> feList = new ArrayList<FeatureExtractor<Element>>();
        // Tests sentence text for "Apple" anywhere in it. The match is case-sensitive, so "apple"
        // does not count.
        feList.add(
                new ContextFeatureExtractor.Builder()
                        .contextClass(Sentence.class)
                        .featureExtractor(ElementTextRegexFE.isRegexpFE("^.*Apple.*$"))
                        .addContext(new Context.Builder().operation(Operations.covered(Sentence.class)).build())
                        .build()
        );

        // Runs the same sentence-level test for "Intel". The three extractors differ only in their
        // keyword, so each new company needs one more block like these.
        feList.add(
                new ContextFeatureExtractor.Builder()
                        .contextClass(Sentence.class)
                        .featureExtractor(ElementTextRegexFE.isRegexpFE("^.*Intel.*$"))
                        .addContext(new Context.Builder().operation(Operations.covered(Sentence.class)).build())
                        .build()
        );
        feList.add(
                new ContextFeatureExtractor.Builder()
                        .contextClass(Sentence.class)
                        .featureExtractor(ElementTextRegexFE.isRegexpFE("^.*Microsoft.*$"))
                        .addContext(new Context.Builder().operation(Operations.covered(Sentence.class)).build())
                        .build()
        );

        return feList;
    }
}
