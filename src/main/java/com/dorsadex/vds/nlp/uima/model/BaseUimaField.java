/*
 * Adapts a tag annotation to the Field model with a name, a string value and a decimal score. The
 * constructor takes the value from the annotation's "data-value" attribute, or the covered text
 * when that attribute is absent, and copies the annotation's score; fromDescriptor replaces name,
 * value, score and attributes from a descriptor. syncWithAnnotation writes the score back onto the
 * annotation after the superclass has synced attributes.
 */
package com.dorsadex.vds.nlp.uima.model;

import com.google.common.base.MoreObjects;
import com.dorsadex.nlp.uima.types.TagAnnotation;
import com.dorsadex.nlp.uima.util.TagUtils;
import com.dorsadex.vds.sdk.api.nlp.model.Field;

import java.math.BigDecimal;
import java.util.Objects;

public abstract class BaseUimaField<T extends TagAnnotation> extends BaseUimaTag<Field.Descriptor, T> implements UimaRemovableElement, Field {

	/**
	 * Only fromDescriptor assigns this here, so a field built from an annotation alone reports
	 * null until a descriptor is applied.
	 */
	protected String name;
	protected String value;
	protected BigDecimal score;

	protected BaseUimaField(UimaDocument doc, T annotation) {
		super(doc, annotation);
		String value = TagUtils.getAttributeValue(annotation, "data-value");
		this.value = (value == null) ? getText() : value;
		this.score = BigDecimal.valueOf(annotation.getScore());
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		// Rejects null with a NullPointerException carrying the message, so the value stays
		// non-null.
		this.value = Objects.requireNonNull(value, "Field can't have null value!");
	}

	@Override
	public BigDecimal getScore() {
		return score;
	}

	public void setScore(BigDecimal score) {
		this.score = score;
	}

	@Override
	public void fromDescriptor(Field.Descriptor desc) {
		this.name = desc.getName();
		// Same fallback as the constructor: a descriptor with no value gets the element's covered
		// text.
		this.value = (desc.getValue() == null) ? getText() : desc.getValue();
		this.score = desc.getScore();
		this.setAttributes(desc.getAttributes());
	}

	@Override
	protected void syncWithAnnotation() {
		super.syncWithAnnotation();
		// Converts the BigDecimal to double, so precision beyond a double is lost on the
		// annotation.
		annotation.setScore(score.doubleValue());
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(BaseUimaField.class)
				.add("name", name)
				.add("value", value)
				.add("score", score)
				.add("super", super.toString())
				.toString();
	}
}
