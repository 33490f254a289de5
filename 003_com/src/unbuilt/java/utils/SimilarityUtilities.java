/*
 * Computes a similarity score between two strings with one of many metrics chosen by
 * SimilarityType. getSimilarityScore builds a fresh metric object for the requested type, asks it
 * for the similarity and returns 0 in place of a NaN result. StringMetricSimilarity adapts
 * Simmetrics metrics to the common StringSimilarity interface. The set-based Simmetrics metrics
 * first get either the character tokenizer defined here or a pattern tokenizer that splits on
 * whitespace and punctuation. No state is kept between calls.
 */
package utils;

import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;
import com.dorsadex.vds.nlp.similarity.StringSimilarity;
import com.dorsadex.vds.nlp.similarity.impl.Cosine;
import com.dorsadex.vds.nlp.similarity.impl.DamerauLevenshtein;
import com.dorsadex.vds.nlp.similarity.impl.Jaccard;
import com.dorsadex.vds.nlp.similarity.impl.JaroWinkler;
import com.dorsadex.vds.nlp.similarity.impl.Levenshtein;
import com.dorsadex.vds.nlp.similarity.impl.LongestCommonSubsequence;
import com.dorsadex.vds.nlp.similarity.impl.MetricLcs;
import com.dorsadex.vds.nlp.similarity.impl.NGram;
import com.dorsadex.vds.nlp.similarity.impl.NormalizedLevenshtein;
import com.dorsadex.vds.nlp.similarity.impl.QGram;
import com.dorsadex.vds.nlp.similarity.impl.SorensenDice;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.simmetrics.StringMetric;
import org.simmetrics.builders.StringMetricBuilder;
import org.simmetrics.metrics.BlockDistance;
import org.simmetrics.metrics.CosineSimilarity;
import org.simmetrics.metrics.Dice;
import org.simmetrics.metrics.EuclideanDistance;
import org.simmetrics.metrics.GeneralizedJaccard;
import org.simmetrics.metrics.GeneralizedOverlapCoefficient;
import org.simmetrics.metrics.OverlapCoefficient;
import org.simmetrics.metrics.StringMetrics;
import org.simmetrics.metrics.TanimotoCoefficient;
import org.simmetrics.tokenizers.Tokenizer;
import org.simmetrics.tokenizers.Tokenizers;

import stringsimilarity.AmountOcr;
import stringsimilarity.FuzzyAddress;
import stringsimilarity.InvoiceDateOcr;
import stringsimilarity.InvoiceNumberOcr;
import stringsimilarity.SupplierNameOcr;

/**
 * This script is used to calculate common similarity score between two strings
 */

public class SimilarityUtilities {

	/**
	 * Matches one or more consecutive separators, so "foo, bar" splits into the word tokens "foo"
	 * and "bar" with no empty token between them.
	 */
	private static final String PUNCT_REGEXP = "(?:\\s|\\p{Punct})+"; //'_' is punctuation.

	/**
	 * Each constant maps to exactly one case in getSimilarityScore, so a new constant also needs a
	 * new case there or the method throws.
	 */
	public enum SimilarityType {
		/* DorsaDex NLP implementations */
		Cosine,
		Damerau,  
		Jaccard,
		JaroWinkler,
		Levenshtein,
		LongestCommonSubsequence,
		MetricLCS,
		NGram,
		NormalizedLevenshtein,
		QGram,
		SorensenDice,

		/* Fuzzy OCR field implementations */
		FuzzyAddress,
		FuzzyAmount,
		FuzzyName,
		FuzzyDate,
		FuzzyInvoiceNumber,
		
		/* Simmetrics implementations */
		BlockDistance,
		CosineSimilarity,
		/**
		 * The _Token variants compare whole words split by PUNCT_REGEXP, while their plain
		 * counterparts compare the characters produced by charTokenizer.
		 */
		CosineSimilarity_Token,
		Dice,
		Dice_Token,
		EuclideanDistance,
		GeneralizedJaccard,
		GeneralizedOverlapCoefficient,
		GeneralizedOverlapCoefficient_Token,
		Identity,
		Jaro,
		LongestCommonSubstring,
		NeedlemanWunch,
		OverlapCoefficient,
		SimonWhite,
		SmithWaterman,
		SmithWatermanGotoh,
		TanimotoCoefficient		
	}

	/**
	 * @return the string similarity score based on the given SimilarityType
	 */
	public static double getSimilarityScore(String name1, String name2, SimilarityType simType){

		double score = 0;
		// Left null only if the switch matches no case, which the check after the switch turns
		// into an exception.
		StringSimilarity similarityObj = null;

		/* DorsaDex NLP implementations */
		switch(simType){
		// A new instance is created on every call, so nothing is cached or shared between scores.
		case Cosine: similarityObj = new Cosine();
			break;
		case Damerau: similarityObj = new DamerauLevenshtein();
			break;
		case Jaccard: similarityObj = new Jaccard();
			break;
		case JaroWinkler: similarityObj = new JaroWinkler();
			break;
		case Levenshtein: similarityObj = new Levenshtein();
			break;
		case LongestCommonSubsequence: similarityObj = new LongestCommonSubsequence();
			break;
		case MetricLCS: similarityObj = new MetricLcs();
			break;
		case NGram: similarityObj = new NGram();
			break;
		case NormalizedLevenshtein: similarityObj = new NormalizedLevenshtein();
			break;
		case QGram: similarityObj = new QGram();
			break;
		case SorensenDice: similarityObj = new SorensenDice();
			break;

			/* Fuzzy OCR field implementations */
		case FuzzyAddress: similarityObj = new FuzzyAddress();
			break;
		case FuzzyAmount: similarityObj = new AmountOcr();
			break;
		case FuzzyName: similarityObj = new SupplierNameOcr();
			break;
		case FuzzyDate: similarityObj = new InvoiceDateOcr();
			break;
		case FuzzyInvoiceNumber: similarityObj = new InvoiceNumberOcr();
			break;

			/* Simmetrics implementations */				
		case BlockDistance: similarityObj = new StringMetricSimilarity(StringMetricBuilder.with(new BlockDistance()).tokenize(new charTokenizer()).build());				
			break;
		// The set-based Simmetrics metrics need a tokenizer before they can compare strings;
		// charTokenizer turns "abc" into the tokens a, b and c.
		case CosineSimilarity: similarityObj = new StringMetricSimilarity(StringMetricBuilder.with(new CosineSimilarity<String>()).tokenize(new charTokenizer()).build()); 
			break;
		case CosineSimilarity_Token: similarityObj = new StringMetricSimilarity(StringMetricBuilder.with(new CosineSimilarity<String>()).tokenize(Tokenizers.pattern(PUNCT_REGEXP)).build());				
			break;
		case Dice: similarityObj = new StringMetricSimilarity(StringMetricBuilder.with(new Dice()).tokenize(new charTokenizer()).build());
			break;
		case Dice_Token: similarityObj = new StringMetricSimilarity(StringMetricBuilder.with(new Dice()).tokenize(Tokenizers.pattern(PUNCT_REGEXP)).build());
			break;
		case EuclideanDistance: similarityObj = new StringMetricSimilarity(StringMetricBuilder.with(new EuclideanDistance()).tokenize(new charTokenizer()).build());
			break;
		case GeneralizedJaccard: similarityObj = new StringMetricSimilarity(StringMetricBuilder.with(new GeneralizedJaccard()).tokenize(new charTokenizer()).build());
			break;
		case GeneralizedOverlapCoefficient: similarityObj = new StringMetricSimilarity(StringMetricBuilder.with(new GeneralizedOverlapCoefficient()).tokenize(new charTokenizer()).build()); 
			break;
		case GeneralizedOverlapCoefficient_Token: similarityObj = new StringMetricSimilarity(StringMetricBuilder.with(new GeneralizedOverlapCoefficient()).tokenize(Tokenizers.pattern(PUNCT_REGEXP)).build()); 
			break;				
		// Identity, Jaro and the alignment metrics below come ready-made from StringMetrics and
		// take no tokenizer from this class.
		case Identity: similarityObj = new StringMetricSimilarity(StringMetrics.identity()); 
			break;
		case Jaro: similarityObj = new StringMetricSimilarity(StringMetrics.jaro()); 
			break;
		case LongestCommonSubstring: similarityObj = new StringMetricSimilarity(StringMetrics.longestCommonSubstring());
			break;
		case NeedlemanWunch: similarityObj = new StringMetricSimilarity(StringMetrics.needlemanWunch());
			break;
		case OverlapCoefficient: similarityObj = new StringMetricSimilarity(StringMetricBuilder.with(new OverlapCoefficient()).tokenize(new charTokenizer()).build());
			break;
		case SimonWhite: similarityObj = new StringMetricSimilarity(StringMetrics.simonWhite());
			break;
		case SmithWaterman: similarityObj = new StringMetricSimilarity(StringMetrics.smithWaterman());
			break;
		case SmithWatermanGotoh: similarityObj = new StringMetricSimilarity(StringMetrics.smithWatermanGotoh());
			break;
		case TanimotoCoefficient: similarityObj = new StringMetricSimilarity(StringMetricBuilder.with(new TanimotoCoefficient()).tokenize(new charTokenizer()).build()); 
			break;		
		}		

		// Every current constant has a case, so this is reached only for a constant added without
		// one. A null simType already fails with a NullPointerException at the switch.
		if (similarityObj==null){
			throw new IllegalArgumentException("No Such Similarity Function:"+simType);
		}

		// The inputs go unchanged to the chosen metric, so the result's scale and its handling of
		// null or empty strings depend on that metric.
		score = similarityObj.similarity(name1, name2);

		// Any NaN score, for example from a metric dividing by zero on empty token sets, is
		// returned as 0.
		if (score == Double.NaN || String.valueOf(score).equalsIgnoreCase("NaN")){
			score = 0;
		}

		return score;
	}

	/**
	 * Wraps a Simmetrics StringMetric so that it can be used through StringSimilarity like the
	 * other implementations.
	 */
	static class StringMetricSimilarity implements  StringSimilarity {
		final StringMetric metric;
		StringMetricSimilarity(StringMetric metric){
			this.metric = metric;
		}
		public double similarity(String s1, String s2) {
			return metric.compare(s1, s2);
		}
		/**
		 * Derived from the similarity, so a similarity of 0.75 gives a distance of 0.25.
		 */
		public double distance(String s1, String s2){
			return 1.0 - similarity(s1,s2);
		}
	}

	/* Splits on non-word runs when the input matches ".*\W]", otherwise into single characters */
	static class charTokenizer implements Tokenizer {

		/**
		 * Throws a NullPointerException on null input because matches is called on it.
		 */
		public List<String> tokenizeToList(String input){
			String[] tokens = null;
			// For "ab.]" the pattern matches, because a non-word character comes right before the
			// final "]". Splitting on non-word runs then gives just "ab", since trailing empty
			// tokens are dropped. "abc" does not match and is split before every character except
			// the first, giving a, b and c.
			if(input.matches(".*\\W]"))
				tokens = input.split("\\W+");
			else
				tokens = input.split("(?!^)");

			// An empty input produces one empty-string token, because split returns the input
			// itself when nothing matches.
			return Arrays.asList(tokens);
		}

		/**
		 * Keeps repeated tokens with their counts, so "aab" holds a twice and b once.
		 */
		public Multiset<String> tokenizeToMultiset(String input){
			return HashMultiset.create(tokenizeToList(input));
		}

		/**
		 * Repeated tokens collapse, so "aab" gives only a and b, which changes scores for metrics
		 * that read sets rather than multisets.
		 */
		public Set<String> tokenizeToSet(String input){
			return new HashSet<String>(tokenizeToList(input));				
		}

	}
}
