package com.dorsadex.nlp.uima.ner;

import java.io.IOException;
import java.io.Reader;
import java.util.Collection;
import java.util.HashSet;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang3.text.WordUtils;
import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.fit.factory.TypeSystemDescriptionFactory;
import org.apache.uima.resource.ResourceInitializationException;
import org.apache.uima.resource.metadata.TypeSystemDescription;
import org.cleartk.ne.type.NamedEntityMention;

/**
 * The {@link FloorNerAnnotator}
 *
 * Finds entities of 'floor' name type and annotates them as {@link NamedEntityMention NamedEntityMentions}.
 *
 * @deprecated This annotator is no longer supported
 */
@Deprecated
public class FloorNerAnnotator
        extends AhoCorasickDictionaryNerAnnotator {

    public static final String MENTION_TYPE = "floorName";

    /**
     * Gets the DocumentAnnotatorDescriptor.
     *
     * @return The DocumentAnnotatorDescriptor, generated from the given dictionary folder path.
     * @throws ResourceInitializationException the resource initialization exception
     */
    public static AnalysisEngineDescription getDescription() throws ResourceInitializationException {
        return getDescription(null);
    }

    /**
     * Gets the DocumentAnnotatorDescriptor.
     *
     * @param dictionaryFolderPath the dictionary folder path
     * @return The DocumentAnnotatorDescriptor, generated from the given dictionary folder path.
     * @throws ResourceInitializationException the resource initialization exception
     */
    public static AnalysisEngineDescription getDescription(String dictionaryFolderPath)
            throws ResourceInitializationException {
        TypeSystemDescription typeSystemDescription =
                TypeSystemDescriptionFactory.createTypeSystemDescription(NamedEntityMention.class.getName());
        return AnalysisEngineFactory.createEngineDescription(FloorNerAnnotator.class, typeSystemDescription,
                "dictionaryFolderPath", dictionaryFolderPath,
                "caseSensitive", Boolean.TRUE);
    }

    @Override
    protected String getMentionType() {
        return MENTION_TYPE;
    }

    @Override
    protected Collection<String> readDictionary(Reader dictionaryReader) throws IOException {
        // A set, so a type repeated across rows, or a name already in title case, is stored once.
        Collection<String> dictionary = new HashSet<>();

        // The default format has no header, so the first row is read as data.
        CSVParser parser = new CSVParser(dictionaryReader, CSVFormat.DEFAULT);
        for (CSVRecord record : parser) {
            String floorType;
            String floorName;
            String capitalizedFloorName;

            // Each row needs at least two columns, a floor type and a floor name; on a shorter
            // row, get fails.
            floorType = record.get(0).trim();
            floorName = record.get(1).trim();
            // "GROUND FLOOR" becomes "Ground Floor", so a name written in capitals also matches in
            // title case.
            capitalizedFloorName = WordUtils.capitalize(floorName.toLowerCase());

            dictionary.add(floorType);
            dictionary.add(floorName);
            dictionary.add(capitalizedFloorName);
        }

        return dictionary;
    }

    @Override
    protected String getDictionaryFileName() {
        return "Floor.csv";
    }
}
