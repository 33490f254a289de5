/*
 * Finds company-name suffixes from a tab-separated dictionary, matching case exactly.
 * readDictionary takes the first column of every row. For each suffix that starts with an
 * uppercase letter, it adds a capitalized spelling and an all-uppercase spelling, so several
 * casings are matched even though the description turns case sensitivity on.
 */
package com.dorsadex.nlp.uima.ner;

import java.io.IOException;
import java.io.Reader;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang3.StringUtils;
import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.fit.factory.TypeSystemDescriptionFactory;
import org.apache.uima.resource.ResourceInitializationException;
import org.apache.uima.resource.metadata.TypeSystemDescription;
import org.cleartk.ne.type.NamedEntityMention;

/**
 * A NER annotator that detects a company name
 * suffix using Aho-Corasick trie.
 * 
 *
 */
@Deprecated
public class CompanySuffixNerAnnotator extends AhoCorasickDictionaryNerAnnotator {
    public static final String MENTION_TYPE = "companySuffix";

    public static AnalysisEngineDescription getDescription() throws ResourceInitializationException {
        return getDescription(null);
    }

    /**
     * caseSensitive is true here, which is why readDictionary adds the extra casings as separate
     * entries.
     */
    public static AnalysisEngineDescription getDescription(String dictionaryPath) throws ResourceInitializationException {
        TypeSystemDescription typeSystemDescription = TypeSystemDescriptionFactory.createTypeSystemDescription(new String[]{
                NamedEntityMention.class.getName()});

        return AnalysisEngineFactory.createEngineDescription(
                CompanySuffixNerAnnotator.class, typeSystemDescription,
                "dictionaryFolderPath", dictionaryPath,
                "caseSensitive", true
        );
    }

	@Override
	protected String getMentionType() {
		return MENTION_TYPE;
	}

    @Override
    protected Collection<String> readDictionary(Reader reader) throws IOException {
        Collection<String> company_suffixes = new HashSet<>();
        // TDF splits on tabs, so only the text before the first tab is kept.
        Iterable<CSVRecord> records = new CSVParser(reader, CSVFormat.TDF);
        for (CSVRecord record : records) {
            String company_suffix = record.get(0);
            company_suffixes.add(company_suffix);
        }

        //Add capitalized and uppercase variants of suffixes starting with an uppercase letter.
        Set<String> lowercaseCompanySuffixes = new HashSet<>();
        // Variants go into a second set and are merged at the end, because adding to
        // company_suffixes while iterating it would throw ConcurrentModificationException.
        for(String suffix : company_suffixes){
        	// The empty check stops substring(0, 1) from failing. A suffix starting with a
        	// lowercase letter or a symbol gets no variants.
        	if (!suffix.isEmpty() && StringUtils.isAllUpperCase(suffix.substring(0, 1))){
                //Capitalized variant: first letter uppercase, rest lowercase
        		String lcSuffix = suffix.substring(0, 1).toUpperCase() + suffix.substring(1).toLowerCase();
        		
            	if (!company_suffixes.contains(lcSuffix))	{
            		lowercaseCompanySuffixes.add(lcSuffix);
            	}

                //Also add Uppercase suffixes if they don't exist
                lcSuffix = suffix.toUpperCase();
                if (!company_suffixes.contains(lcSuffix)) {
                    lowercaseCompanySuffixes.add(lcSuffix);
                }
        	}
        }
        company_suffixes.addAll(lowercaseCompanySuffixes);
        
        return company_suffixes;
    }

	@Override
	protected String getDictionaryFileName() {
		return "CompanySuffix.txt";
	}
}
