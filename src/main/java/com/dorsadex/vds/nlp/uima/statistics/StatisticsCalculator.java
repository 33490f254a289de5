/*
 * Compares gold, extracted and post-processed XML documents field by field and returns one
 * FieldStatistics per paired occurrence, or one for a classification result. calculateStatistics
 * reads all three files, groups the fields by name, sorts each group by tab number and pairs the
 * entries by position. Each entry goes through a wrapper chosen by the evaluation strategy, which
 * supplies its value and score. createStatistics then labels each triple: the result type from
 * gold against post-processed, and the reason from how the extracted value relates to both. The
 * strategy is instance state and must be set before calculating.
 */
package com.dorsadex.vds.nlp.uima.statistics;

import com.google.common.base.Objects;
import com.dorsadex.vds.nlp.uima.util.XmlDocumentReader;
import com.dorsadex.vds.sdk.api.nlp.model.Field;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class StatisticsCalculator {

	public enum EvaluationStrategy {
		/**
		 * Evaluate extraction based on values extracted within gold and extracted document
		 */
		VALUE,

		/**
		 * Evaluate extraction on extracted text exactly
		 */
		TEXT,

		/**
		 * LOCATION has no wrapper of its own, so wrapperAt treats it like TEXT.
		 */
		LOCATION;
	}

	/**
	 * CATEGORY is both the key read from the classification maps and the field name of the result;
	 * SCORE is the key of their Double score.
	 */
	protected static final String CATEGORY = "category";
	protected static final String SCORE = "score";

	/**
	 * Name of the evaluation strategy parameter.
	 */
	public static final String EVALUATION_STRATEGY = "evaluationStrategy";

	private EvaluationStrategy evaluationStrategy = EvaluationStrategy.VALUE;

	/**
	 * Calculates statistics for comparison gold vs. extracted vs. post processed data and returns them
	 * in format of {@link FieldStatistics}
	 *
	 * @param goldFile the gold XML format file
	 * @param extractedFile the extracted XML format file
	 * @param postProcessedFile the post processed XML format file
	 * @param fields the set of fields to evaluate. In absence, all fields of the gold and post processed files are used
	 * @return list of {@link FieldStatistics} based on comparison
	 */
	public List<FieldStatistics> calculateStatistics(String goldFile, String extractedFile, String postProcessedFile,
			Set<String> fields) {
		List<FieldStatistics> results = new ArrayList<>();

		// By default the names come from the gold and post-processed files only, so a name found
		// only in the extracted file is not evaluated; collectFields reads those two files a
		// second time.
		if (fields == null || fields.isEmpty()) {
			fields = collectFields(goldFile, postProcessedFile);
		}
		final XmlDocumentReader xmlDocumentReader = new XmlDocumentReader();
		final List<Field> goldFields = xmlDocumentReader.readFieldDTOsWithoutConvert(goldFile);
		final List<Field> extractedFields = xmlDocumentReader.readFieldDTOsWithoutConvert(extractedFile);
		final List<Field> postProcessedFields = xmlDocumentReader.readFieldDTOsWithoutConvert(postProcessedFile);
		for (String fName : fields) {

			final List<Field> goldSameFields = filterByName(goldFields, fName);
			final List<Field> extractedSameFields = filterByName(extractedFields, fName);
			final List<Field> postProcessedSameFields = filterByName(postProcessedFields, fName);

			// Example: two gold "date" fields, one extracted and none post-processed give maxIndex
			// 2; at index 1 the extracted and post-processed sides are empty wrappers with a null
			// value and zero score.
			final int maxIndex = Math.max(Math.max(goldSameFields.size(), extractedSameFields.size()),
					postProcessedSameFields.size());
			for (int i = 0; i < maxIndex; i++) {
				FieldWrapper goldField = wrapperAt(goldSameFields, i);
				FieldWrapper extractedField = wrapperAt(extractedSameFields, i);
				FieldWrapper postProcessedField = wrapperAt(postProcessedSameFields, i);

				FieldStatistics stats = createStatistics(
						fName,
						goldField,
						extractedField,
						postProcessedField);
				results.add(stats);
			}
		}
		return results;
	}

	public Set<String> collectFields(String goldFile, String postProcessedFile) {
		XmlDocumentReader xmlDocumentReader = new XmlDocumentReader();
		Set<String> names = new HashSet<>();
		xmlDocumentReader.readFieldDTOsWithoutConvert(goldFile).stream()
				.map(Field::getName)
				.forEach(names::add);
		xmlDocumentReader.readFieldDTOsWithoutConvert(postProcessedFile).stream()
				.map(Field::getName)
				.forEach(names::add);
		return names;
	}

	private FieldStatistics createStatistics(String field, FieldWrapper goldField,
			FieldWrapper extractedField, FieldWrapper postProcessedField) {
		// The model score comes from the extracted side and the final score from the
		// post-processed side.
		FieldStatistics stats = new FieldStatistics(field,
				goldField.getValue(),
				extractedField.getValue(),
				postProcessedField.getValue(),
				extractedField.getScore(),
				postProcessedField.getScore());
		stats.setType(getResultType(goldField.getValue(), postProcessedField.getValue(), false));
		stats.setReason(getReason(goldField.getValue(), extractedField.getValue(), postProcessedField.getValue()));
		return stats;
	}

	private FieldWrapper wrapperAt(List<Field> fields, int index) {
		// An index past the list end, or a null element, yields an EmptyFieldWrapper.
		if (fields.size() > index && fields.get(index) != null) {
			Field field = fields.get(index);
			if (getEvaluationStrategy() == EvaluationStrategy.VALUE) {
				return new DataValueBasedFieldWrapper(field);
			} else {
				return new TextBasedFieldWrapper(field);
			}
		} else {
			return new EmptyFieldWrapper();
		}
	}

	protected ResultType getResultType(String gold, String postProcessed, boolean multiClass) {
		// The default applies only when both values are non-null and differ. The comparison is
		// exact and case-sensitive, unlike getReason, so gold "ABC" against "abc" gives FP_FN
		// while the reason is still EXTRACT_MODEL or EXTRACT_RULES.
		ResultType type = multiClass ? ResultType.FP : ResultType.FP_FN; // multiclass have special treatment for FP - at any case field was returned
		if (Objects.equal(gold, postProcessed)) {
			if (postProcessed == null)
				type = ResultType.TN;
			else
				type = ResultType.TP;
		} else if (postProcessed == null) {
			type = ResultType.FN;
		} else if (gold == null) {
			type = ResultType.FP;
		}
		return type;
	}

	protected ReasonType getReason(String gold, String extracted, String postProcessed) {
		// trim passes null through, and equalsIgnoreCase counts two nulls as equal.
		String g = StringUtils.trim(gold);
		String e = StringUtils.trim(extracted);
		String pp = StringUtils.trim(postProcessed);

		ReasonType reason;
		// Examples: gold "x", extracted "y", post-processed "x" gives EXTRACT_RULES; gold "x",
		// extracted blank, post-processed "z" gives FAIL_MODEL; gold "x", extracted "y",
		// post-processed "z" gives FAIL_RULES; all null gives EXTRACT_MODEL.
		if (StringUtils.equalsIgnoreCase(g, pp))
			if (StringUtils.equalsIgnoreCase(e, pp))
				reason = ReasonType.EXTRACT_MODEL;
			else
				reason = ReasonType.EXTRACT_RULES;
		else
			if (StringUtils.isEmpty(e) || StringUtils.equalsIgnoreCase(e, pp))
				reason = ReasonType.FAIL_MODEL;
			else
				reason = ReasonType.FAIL_RULES;

		return reason;
	}

	/**
	 * The sort is stable, so fields with the same tab number keep their document order.
	 */
	private List<Field> filterByName(List<Field> fields, String name) {
		return fields.stream()
				.filter(f -> f.getName().equals(name))
				.sorted(Comparator.comparing(this::tabNumber))
				.collect(Collectors.toList());
	}

	private Integer tabNumber(Field field) {
		// A missing tabnumber attribute counts as 0, and a non-numeric one throws
		// NumberFormatException.
		return Integer.valueOf(field.getAttributes().getOrDefault("tabnumber", "0"));
	}

	public FieldStatistics calculateClassificationStatistics(String gold, Map<String, Object> extracted,
			Map<String, Object> postProcessed) {
		// Categories must be Strings, and both maps must hold a non-null Double under SCORE, or
		// the cast or unboxing throws.
		String extractedCategory = (String)extracted.get(CATEGORY);
		String postProcessedCategory = (String)postProcessed.get(CATEGORY);

		FieldStatistics stat = new FieldStatistics(CATEGORY,
				gold,
				extractedCategory,
				postProcessedCategory,
				BigDecimal.valueOf((Double) extracted.get(SCORE)),
				BigDecimal.valueOf((Double) postProcessed.get(SCORE)));
		// Passing true turns a wrong non-null category into FP instead of FP_FN.
		stat.setType(getResultType(gold, postProcessedCategory, true));
		stat.setReason(getReason(gold, extractedCategory, postProcessedCategory));

		return stat;
	}

	public void setEvaluationStrategy(EvaluationStrategy evaluationStrategy) {
		this.evaluationStrategy = evaluationStrategy;
	}

	public EvaluationStrategy getEvaluationStrategy() {
		return evaluationStrategy;
	}

	private interface FieldWrapper {
		String getValue();
		BigDecimal getScore();
	}

	/**
	 * Stands for an occurrence missing on one side: null value and zero score.
	 */
	private static class EmptyFieldWrapper implements FieldWrapper {
		@Override
		public String getValue() {
			return null;
		}

		@Override
		public BigDecimal getScore() {
			return BigDecimal.ZERO;
		}
	}

	private static class DataValueBasedFieldWrapper implements FieldWrapper {

		private String value;
		private BigDecimal score;

		private DataValueBasedFieldWrapper(Field field) {
			score = field.getScore();
			value = field.getValue();
		}

		@Override
		public String getValue() {
			return value;
		}

		@Override
		public BigDecimal getScore() {
			return score;
		}
	}

	private static class TextBasedFieldWrapper implements FieldWrapper {

		private String value;
		private BigDecimal score;

		private TextBasedFieldWrapper(Field field) {
			score = field.getScore();
			// Falls back to the data-text attribute when the field has no text.
			value = field.getText() != null ? field.getText() : field.getAttributes().get("data-text");
		}

		@Override
		public String getValue() {
			return value;
		}

		@Override
		public BigDecimal getScore() {
			return score;
		}
	}

}
