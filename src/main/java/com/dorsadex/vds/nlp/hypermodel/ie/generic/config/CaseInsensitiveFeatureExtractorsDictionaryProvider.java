/*
 * Builds the keyword collection for whichever field the configuration context currently holds. It
 * takes a classpath keyword list chosen by the field's type and unions it with the keywords that
 * ExternalKeywordsDictionaryProvider loads for the field's code. The constructor fills the
 * type-to-resource map once. get() reads the context's field anew on every call, so the same
 * instance follows field changes in the context. Subclasses can replace or add mappings through
 * the protected setter and getter.
 */
package com.dorsadex.vds.nlp.hypermodel.ie.generic.config;

import com.dorsadex.vds.nlp.model.configuration.DataProvider;
import com.dorsadex.vds.nlp.uima.resource.ClassPathResource;
import com.dorsadex.vds.sdk.api.hypermodel.Resource;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldType;
import com.dorsadex.vds.sdk.api.nlp.configuration.IeConfigurationContext;
import com.dorsadex.vds.sdk.nlp.component.dictionary.CsvDictionaryKeywordProvider;

import java.util.Collection;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Provides the keywords for the current field type, merged with the field's external keywords.
 */
public class CaseInsensitiveFeatureExtractorsDictionaryProvider implements DataProvider<Collection<String>> {
	private static final String ACCOUNT_KEYWORDS = "/keywords/account.txt";
	private static final String ADDRESS_KEYWORDS = "/keywords/address.txt";
	private static final String COMPANY_KEYWORDS = "/keywords/company.txt";
	private static final String DATE_KEYWORDS = "/keywords/date.txt";
	private static final String EMAIL_KEYWORDS = "/keywords/email.txt";
	private static final String ID_KEYWORDS = "/keywords/id.txt";
	private static final String INVOICE_NUMBER_KEYWORDS = "/keywords/invoice_number.txt";
	private static final String PERSON_KEYWORDS = "/keywords/person.txt";
	private static final String PRICE_KEYWORDS = "/keywords/price.txt";
	private static final String SWIFT_KEYWORDS = "/keywords/swift.txt";
	private static final String CURRENCY_KEYWORDS = "/keywords/currency.txt";

	/**
	 * Several types share one file, for example CUSIP and IBAN both map to the account list;
	 * putting a type a second time replaces its earlier resource.
	 */
	private Map<FieldType, Resource> fieldKeywords = new EnumMap<>(FieldType.class);

	private IeConfigurationContext context;
	private ExternalKeywordsDictionaryProvider externalKeywordsProvider;

	public CaseInsensitiveFeatureExtractorsDictionaryProvider(IeConfigurationContext context) {
		this.context = context;

		setFieldKeywordsResource(FieldType.CUSIP, ClassPathResource.from(ACCOUNT_KEYWORDS));
		setFieldKeywordsResource(FieldType.IBAN, ClassPathResource.from(ACCOUNT_KEYWORDS));

		setFieldKeywordsResource(FieldType.FULL_ADDRESS, ClassPathResource.from(ADDRESS_KEYWORDS));
		setFieldKeywordsResource(FieldType.CITY, ClassPathResource.from(ADDRESS_KEYWORDS));
		setFieldKeywordsResource(FieldType.STATE_PROVINCE, ClassPathResource.from(ADDRESS_KEYWORDS));
		setFieldKeywordsResource(FieldType.ADDRESS_LINE, ClassPathResource.from(ADDRESS_KEYWORDS));
		setFieldKeywordsResource(FieldType.COUNTRY, ClassPathResource.from(ADDRESS_KEYWORDS));

		setFieldKeywordsResource(FieldType.COMPANY_NAME, ClassPathResource.from(COMPANY_KEYWORDS));
		setFieldKeywordsResource(FieldType.DATE, ClassPathResource.from(DATE_KEYWORDS));
		setFieldKeywordsResource(FieldType.EMAIL, ClassPathResource.from(EMAIL_KEYWORDS));

		setFieldKeywordsResource(FieldType.UPC_CODE, ClassPathResource.from(ID_KEYWORDS));
		setFieldKeywordsResource(FieldType.IDENTIFIER, ClassPathResource.from(INVOICE_NUMBER_KEYWORDS));

		setFieldKeywordsResource(FieldType.PERSON_NAME, ClassPathResource.from(PERSON_KEYWORDS));

		setFieldKeywordsResource(FieldType.NUMBER, ClassPathResource.from(PRICE_KEYWORDS));

		setFieldKeywordsResource(FieldType.SWIFT, ClassPathResource.from(SWIFT_KEYWORDS));
		setFieldKeywordsResource(FieldType.CURRENCY, ClassPathResource.from(CURRENCY_KEYWORDS));

		// Built with the same context, so both providers resolve the same current field on each
		// call.
		externalKeywordsProvider = new ExternalKeywordsDictionaryProvider(context);
	}

	@Override
	public Collection<String> get() {
		// Type is read at call time, not at construction.
		FieldType fieldType = context.getField().getType();
		Resource resource = getFieldKeywordsResource(fieldType);

		// The set merges duplicates across both sources, so a keyword found in both lists appears
		// once; iteration order is not kept.
		Set<String> keywords = new HashSet<>();
		// A type with no mapping skips the classpath list and yields only the external keywords;
		// if neither source has any, the result is an empty set.
		if (resource != null) {
			keywords.addAll(
				new CsvDictionaryKeywordProvider(resource).getDictionary()
			);
		}

		// The external provider returns an empty list when the field code has no keywords file, so
		// this step then adds nothing.
		keywords.addAll(externalKeywordsProvider.get());

		return keywords;
	}

	/**
	 * The constructor calls this method, so an override runs before any subclass field
	 * initializers have run.
	 */
	protected void setFieldKeywordsResource(FieldType fieldType, Resource resource) {
		fieldKeywords.put(fieldType, resource);
	}

	protected Resource getFieldKeywordsResource(FieldType fieldType) {
		return fieldKeywords.get(fieldType);
	}
}
