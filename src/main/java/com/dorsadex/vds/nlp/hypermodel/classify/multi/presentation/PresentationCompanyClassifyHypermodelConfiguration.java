/*
 * Supplies the named components that the presentation company hypermodel reads through its
 * HypermodelConfiguration link: a classification document parser, extra parameters naming a data
 * writer and a feature-extractor annotator class, a Liblinear classifier, annotators and feature
 * extractors. Text is first split into sentences on newlines, then each sentence is split into
 * tokens of ASCII letters and underscores. The feature extractors then test those sentences for
 * three fixed company names.
 */
package com.dorsadex.vds.nlp.hypermodel.classify.multi.presentation;

import com.dorsadex.nlp.uima.api.writer.AutoMLUnifiedPerDocumentDataWriter;
import com.dorsadex.nlp.uima.docparser.DocumentParser;
import com.dorsadex.nlp.uima.docparser.DocumentParsers;
import com.dorsadex.nlp.uima.fe.context.Context;
import com.dorsadex.nlp.uima.fe.context.ContextFeatureExtractor;
import com.dorsadex.nlp.uima.fe.context.operation.Operations;
import com.dorsadex.nlp.uima.fe.token.ElementTextRegexFE;
import com.dorsadex.nlp.uima.pipeline.dividends.classifier.DynamicDividendsClassifierFeatures;
import com.dorsadex.vds.nlp.model.configuration.hpo.HpoParameters;
import com.dorsadex.vds.sdk.api.hypermodel.ConfigurationContext;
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

@ModelConfiguration
public class PresentationCompanyClassifyHypermodelConfiguration {

    @Named("documentParser")
    public DocumentParser documentParser() {

        return DocumentParsers.getClassificationParser();
    }

    @Named("otherParameters")
    public HpoParameters otherParameters() {
        // Both values are classes rather than instances, and the feature-extractor annotator class
        // comes from the dividends pipeline package.
        return new HpoParameters.Builder()
                .parameter("dataWriterClassName", AutoMLUnifiedPerDocumentDataWriter.class)
                .parameter("featureExtractorAnnotatorClass", DynamicDividendsClassifierFeatures.class)
                .build();
    }

    @Named("mlConfig")
    public Classifier mlConfig() {
        // L1-regularized L2-loss support vector classification, with quiet mode turning off the
        // solver's progress output.
        return new LiblinearClassifier.Builder()
                .solver(LiblinearClassifier.Solver.L1R_L2LOSS_SVC)
                .quietMode()
                .build();
    }

    @Named("annotators")
    public List<Annotator> annotators(ConfigurationContext context) {
        List<Annotator> annotatorList = new ArrayList<>();
        // Content is split on each newline, so one line of text becomes one sentence. The token
        // annotator below uses Sentence as its parent type, so it must stay after this one.
        annotatorList.add(new SplitterTokenAnnotator(Sentence.class, Content.class, "\\n"));
        // Each run of letters or underscores becomes a Token, while digits and punctuation end a
        // token and are dropped, so "Q3-2020" yields only "Q".
        annotatorList.add(new MatcherTokenAnnotator(Token.class, Sentence.class, "([a-zA-Z_]+)"));
        return annotatorList;
    }

    @Named("featureExtractors")
    public List<FeatureExtractor<Element>> featureExtractors(ConfigurationContext context) {
        List<FeatureExtractor<Element>> feList = new ArrayList<>();
        // Each extractor tests the sentences the focus covers. These patterns carry no flags, so
        // they are case-sensitive: "apple" gives no feature.
        for (String company : new String[]{"Apple", "Intel", "Microsoft"}) {
            // The pattern has no word boundaries, so "Intelligence" also matches Intel and
            // "Applesauce" matches Apple.
            feList.add(new ContextFeatureExtractor.Builder()
                    .contextClass(Sentence.class)
                    .featureExtractor(ElementTextRegexFE.isRegexpFE("^.*" + company + ".*$"))
                    .addContext(new Context.Builder().operation(Operations.covered(Sentence.class)).build())
                    .build());
        }
        // Holds three extractors, in the order Apple, Intel, Microsoft.
        return feList;
    }
}
