/*
 * Builds a per-field keyword annotator from keywords supplied at run time. init creates a
 * DataLookup bound to the provider name and the component registry, and
 * externalKeywordNerAnnotator reads the keywords through it, so init must run first. The provider
 * behind that name is the externalKeywordsDictionaryProvider factory below, which is built from
 * the context.
 */
package com.dorsadex.nlp.uima.hypermodel.configuration.annotators;

import com.dorsadex.vds.nlp.hypermodel.ie.generic.config.ExternalKeywordsDictionaryProvider;
import com.dorsadex.vds.nlp.model.configuration.DataLookup;
import com.dorsadex.vds.nlp.model.configuration.DataProvider;
import com.dorsadex.vds.sdk.api.hypermodel.ComponentRegistry;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.ModelConfiguration;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Named;
import com.dorsadex.vds.sdk.api.nlp.annotator.Annotator;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;
import com.dorsadex.vds.sdk.api.nlp.configuration.IeConfigurationContext;
import com.dorsadex.vds.sdk.nlp.component.annotator.ner.AhoCorasickDictionaryNerAnnotator;
import com.dorsadex.vds.sdk.nlp.component.dictionary.DictionaryProvider;
import com.dorsadex.vds.sdk.nlp.component.dictionary.StringDictionaryProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.annotation.PostConstruct;

@ModelConfiguration
public class ExternalKeywordNerAnnotatorConfiguration {

    public static final String EXTERNAL_KEYWORD_NER_ANNOTATOR = "externalKeywordNerAnnotator";
    public static final String EXTERNAL_KEYWORDS_DICTIONARY_PROVIDER = "externalKeywordsDictionaryProvider";
    public static final String CONTEXT_NER_TYPE_PREFIX = "CONTEXT_";

    /**
     * Null until init runs, then set once for this configuration instance.
     */
    private DataLookup<Collection<String>> externalKeywordsDictionaryDictionaryLookup;

    @PostConstruct
    public void init( ComponentRegistry registry ) {
        externalKeywordsDictionaryDictionaryLookup = new DataLookup<>( EXTERNAL_KEYWORDS_DICTIONARY_PROVIDER, registry );
    }

    @Named( EXTERNAL_KEYWORD_NER_ANNOTATOR )
    public List<Annotator> externalKeywordNerAnnotator( IeConfigurationContext context ) {
        FieldInfo field = context.getField();
        Collection<String> keywords = externalKeywordsDictionaryDictionaryLookup.get();
        // No keywords yields an empty list, so the field gets no annotator rather than one with an
        // empty dictionary.
        if ( keywords.isEmpty() ) {
            return Collections.emptyList();
        } else {
            // The type is the prefix plus the field code, e.g. code "total" gives "CONTEXT_total";
            // keywords are copied into a new list and matched ignoring case.
            return Collections.singletonList( new AhoCorasickDictionaryNerAnnotator( CONTEXT_NER_TYPE_PREFIX + field.getCode(),
                    (DictionaryProvider) new StringDictionaryProvider( new ArrayList<>( keywords ) ) )
                    .setCaseSensitive( false ) );
        }
    }

    @Named( EXTERNAL_KEYWORDS_DICTIONARY_PROVIDER )
    public DataProvider<Collection<String>> externalKeywordsDictionaryProvider( IeConfigurationContext context ) {
        return new ExternalKeywordsDictionaryProvider( context );
    }

}
