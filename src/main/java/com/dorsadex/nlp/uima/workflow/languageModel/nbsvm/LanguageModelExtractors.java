/*
 * Builds language model feature extractors (TF-IDF, binary and multi-class NB-SVM, MNB) around a
 * token-level feature extractor. Public factories pass a fresh LowerCaseWordshapeFE to private
 * overloads, which wrap it in an n-gram or skip-gram context extractor through countNgramExtractor
 * or countSkipGramExtractor. The result is wrapped again in a count extractor over covered tokens.
 * It goes to the model constructor together with the extractor type and the size. Nothing is
 * shared between calls; each call builds new extractor objects.
 */
package com.dorsadex.nlp.uima.workflow.languageModel.nbsvm;

import com.dorsadex.nlp.uima.fe.context.Context;
import com.dorsadex.nlp.uima.fe.context.ContextFeatureExtractor;
import com.dorsadex.nlp.uima.fe.context.CountContextFeatureExtractor;
import com.dorsadex.nlp.uima.fe.context.NgramContextFeatureExtractor;
import com.dorsadex.nlp.uima.fe.context.SkipgramContextFeatureExtractor;
import com.dorsadex.nlp.uima.fe.context.operation.Operations;
import com.dorsadex.nlp.uima.workflow.languageModel.tfidf.TfidfLanguageModelFE;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.model.Content;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.Token;
import com.dorsadex.vds.sdk.nlp.component.fe.LowerCaseWordshapeFE;

/**
 * Factories for language model extractors. The one-argument variants default to lower-case word
 * shapes of tokens.
 */
public class LanguageModelExtractors {

	/**
	 * The key given to each TfidfLanguageModelFE built by this class.
	 */
	private static final String TFIDF_EXTRACTOR_KEY = "Token";

	/**
	 * Private so the class cannot be instantiated; every member is static.
	 */
	private LanguageModelExtractors() {

	}

	/**
	 * TF-IDF over counts of the lower-cased word shapes of tokens covered by the content.
	 */
	public static TfidfLanguageModelFE<String, Content> tfidf() {
		// Counts one feature per token covered by the Content, with no n-gram or skip-gram context
		// around it.
		ContextFeatureExtractor<Content, Token> countsExtractor = new CountContextFeatureExtractor.Builder()
				.contextClass(Content.class)
				.featureExtractor((FeatureExtractor) new LowerCaseWordshapeFE())
				.addContext(new Context.Builder()
						.operation(Operations.covered(Token.class))
						.build())
				.build();
		return tfidf(countsExtractor);
	}

	/**
	 * Lets callers supply their own counts extractor over Content; the TF-IDF key stays fixed.
	 */
	public static TfidfLanguageModelFE<String, Content> tfidf(
			ContextFeatureExtractor<Content, ? extends Element> countsExtractor) {
		return new TfidfLanguageModelFE<>(TFIDF_EXTRACTOR_KEY, countsExtractor);
	}

	/**
	 * ngramContext is the n-gram length: 1 counts single tokens, 3 counts each token with its two
	 * predecessors.
	 */
	public static NbLanguageModelFE<Content> nbsvmBinaryNgrams(
			int ngramContext) {
		// Each call creates its own LowerCaseWordshapeFE, so extractors from separate calls never
		// share a token extractor instance.
		return nbsvmBinaryNgrams(ngramContext, (FeatureExtractor) new LowerCaseWordshapeFE());
	}

	public static NbSvmMultiClassLanguageModelFE<Content> nbsvmMultiNgrams(
			int ngramContext) {
		// Takes the same n-gram count path as the binary variant; only the model class differs.
		return nbsvmMultiNgrams(ngramContext, (FeatureExtractor) new LowerCaseWordshapeFE());
	}

	public static NbSvmMultiClassLanguageModelFE<Content> nbsvmMultiSkipNgrams(
			int numToSkip) {
		// Skip-gram counts come from countSkipGramExtractor, and the model is tagged SKIP_NGRAMS
		// with numToSkip as its size.
		return nbsvmMultiSkipNgrams(numToSkip, (FeatureExtractor) new LowerCaseWordshapeFE());
	}

	/**
	 * numToSkip is the skip-gram window. Zero or less counts single tokens.
	 */
	public static NbLanguageModelFE<Content> nbsvmBinarySkipNgrams(
			int numToSkip) {
		return nbsvmBinarySkipNgrams(numToSkip, (FeatureExtractor) new LowerCaseWordshapeFE());
	}

	private static NbLanguageModelFE<Content> nbsvmBinarySkipNgrams(
			int numToSkip, FeatureExtractor<Token> fe) {
		FeatureExtractor<Content> documentNGramsFE = countSkipGramExtractor(
				numToSkip, fe);
		// The model stores the same size used to build its counts, so the two cannot drift apart
		// within one call.
		return new NbLanguageModelFE<>(
				NbLanguageModelFE.NbExtractorType.SKIP_NGRAMS, numToSkip,
				documentNGramsFE);
	}

	public static MnbLanguageModelFE<Content> mnbNgrams(int ngramContext) {
		// Same n-gram counts as nbsvmBinaryNgrams, wrapped in MnbLanguageModelFE instead.
		return mnbNgrams(ngramContext, (FeatureExtractor) new LowerCaseWordshapeFE());
	}

	private static MnbLanguageModelFE<Content> mnbNgrams(int ngramContext,
			FeatureExtractor<Token> fe) {
		FeatureExtractor<Content> documentNGramsFE = countNgramExtractor(
				ngramContext, fe);
		// MnbLanguageModelFE takes its extractor type from NbLanguageModelFE.NbExtractorType.
		return new MnbLanguageModelFE<>(
				NbLanguageModelFE.NbExtractorType.NGRAMS, ngramContext,
				documentNGramsFE);
	}

	public static MnbLanguageModelFE<Content> mnbSkipNgrams(int numToSkip) {
		// Mirrors mnbNgrams but builds skip-gram counts instead of n-gram counts.
		return mnbSkipNgrams(numToSkip, (FeatureExtractor) new LowerCaseWordshapeFE());
	}

	private static NbLanguageModelFE<Content> nbsvmBinaryNgrams(
			int ngramContext, FeatureExtractor<Token> fe) {
		FeatureExtractor<Content> documentNGramsFE = countNgramExtractor(
				ngramContext, fe);
		// NGRAMS together with ngramContext records how the counts were built.
		return new NbLanguageModelFE<>(
				NbLanguageModelFE.NbExtractorType.NGRAMS, ngramContext,
				documentNGramsFE);
	}

	private static NbSvmMultiClassLanguageModelFE<Content> nbsvmMultiNgrams(
			int ngramContext, FeatureExtractor<Token> fe) {
		FeatureExtractor<Content> documentNGramsFE = countNgramExtractor(
				ngramContext, fe);
		// The multi-class model is built from the same n-gram counts as the binary one.
		return new NbSvmMultiClassLanguageModelFE<>(
				NbLanguageModelFE.NbExtractorType.NGRAMS, ngramContext,
				documentNGramsFE);
	}

	private static MnbLanguageModelFE<Content> mnbSkipNgrams(int numToSkip,
			FeatureExtractor<Token> fe) {
		FeatureExtractor<Content> documentNGramsFE = countSkipGramExtractor(
				numToSkip, fe);
		return new MnbLanguageModelFE<>(
				NbLanguageModelFE.NbExtractorType.SKIP_NGRAMS, numToSkip,
				documentNGramsFE);
	}

	/**
	 * The value is used as the skip size, as in the binary skip-gram variant.
	 */
	private static NbSvmMultiClassLanguageModelFE<Content> nbsvmMultiSkipNgrams(
			int numToSkip, FeatureExtractor<Token> fe) {
		FeatureExtractor<Content> documentNGramsFE = countSkipGramExtractor(
				numToSkip, fe);
		return new NbSvmMultiClassLanguageModelFE<>(
				NbLanguageModelFE.NbExtractorType.SKIP_NGRAMS, numToSkip,
				documentNGramsFE);
	}

	/**
	 * Shared by every skip-gram factory: binary, multi-class and MNB.
	 */
	private static FeatureExtractor<Content> countSkipGramExtractor(
			int skipSize, FeatureExtractor<Token> fe) {
		FeatureExtractor<Token> lowerCaseSkipGram = lowerCaseSkipGramExtractor(
				skipSize, fe);
		// The count context is the covered tokens, each evaluated with the skip-gram token
		// extractor built above.
		return new CountContextFeatureExtractor.Builder()
				.contextClass(Token.class)
				.featureExtractor(lowerCaseSkipGram)
				.addContext(new Context.Builder().operation(Operations.covered(Token.class))
						.build()).build();
	}

	private static FeatureExtractor<Token> lowerCaseSkipGramExtractor(
			int skipGramsCount, FeatureExtractor<Token> fe) {
		FeatureExtractor<Token> lowerCaseNGram;
		// A positive size adds previous(Token, skipGramsCount, 1) plus the current token. Zero or
		// negative uses only the covered token.
		if (skipGramsCount > 0) {
			// Contexts are added in order: the preceding-token window first, then an empty
			// Context.
			lowerCaseNGram = new SkipgramContextFeatureExtractor.Builder()
					.contextClass(Token.class).featureExtractor(fe)
					.addContext(
							new Context.Builder()
									.operation(
											Operations.previous(Token.class,
													skipGramsCount, 1)).build())
					.addContext(new Context.Builder().build()).build();
		} else {
			// With no window, the extractor sees only the covered token, the same input as a
			// unigram count.
			lowerCaseNGram = new SkipgramContextFeatureExtractor.Builder()
					.contextClass(Token.class)
					.featureExtractor(fe)
					.addContext(
							new Context.Builder()
									.operation(Operations.covered(Token.class)).build())
					.build();
		}
		return lowerCaseNGram;
	}

	private static FeatureExtractor<Content> countNgramExtractor(
			int ngramContext, FeatureExtractor<Token> fe) {
		// 1 counts single tokens over the content. Larger values pass ngramContext - 1
		// predecessors, so 3 gives trigrams. Values below 1 reach ngramExtractor with n <= 0 and
		// also fall back to single tokens.
		if (ngramContext == 1) {
			// This single-token case counts fe directly over the Content, without an n-gram
			// wrapper.
			return new CountContextFeatureExtractor.Builder()
					.contextClass(Content.class)
					.featureExtractor(fe)
					.addContext(
							new Context.Builder().operation(Operations.covered(Token.class))
									.build()).build();
		} else {
			// Example: ngramContext 2 calls ngramExtractor(1, fe), which joins one predecessor
			// with the current token into bigrams. ngramContext 0 reaches it as n = -1.
			FeatureExtractor<Token> lowerCaseNGram = ngramExtractor(
					ngramContext - 1, fe);
			// Like the skip-gram path, the count context is the covered tokens, each evaluated
			// with the n-gram token extractor.
			return new CountContextFeatureExtractor.Builder()
					.contextClass(Token.class)
					.featureExtractor(lowerCaseNGram)
					.addContext(
							new Context.Builder().operation(Operations.covered(Token.class))
									.build()).build();
		}
	}

	private static FeatureExtractor<Token> ngramExtractor(int n,
			FeatureExtractor<Token> fe) {
		NgramContextFeatureExtractor extractor;
		// n is the number of preceding tokens joined with the current one.
		if (n > 0) {
			// Adds previous(Token, n) first, then an empty Context for the current token.
			extractor = new NgramContextFeatureExtractor.Builder()
					.contextClass(Token.class)
					.featureExtractor(fe)
					.addContext(
							new Context.Builder().operation(
									Operations.previous(Token.class, n)).build())
					.addContext(new Context.Builder().build()).build();
		} else {
			// For n of zero or less, only the covered token is used, so the features match the
			// unigram case.
			extractor = new NgramContextFeatureExtractor.Builder()
					.contextClass(Token.class)
					.featureExtractor(fe)
					.addContext(
							new Context.Builder().operation(Operations.covered(Token.class))
									.build()).build();
		}
		// Raw cast widens to FeatureExtractor<Token>.
		return (FeatureExtractor) extractor;
	}
}
