/*
 * Asks the configuration for the analyzer parameter space of a field of each type and flattens the
 * component names of its dimensions. Three gold records are then fed through the first
 * letter-to-number analyzer. The test reads the corrections CSV that analyzer writes under the
 * temporary folder.
 */
package com.dorsadex.vds.nlp.hypermodel.ie.generic.config;

import static org.junit.Assert.assertEquals;

import com.dorsadex.automl.search.text.analyzer.GoldDataAnalyzer;
import com.dorsadex.vds.nlp.model.configuration.DefaultConfigurationContext;
import com.dorsadex.vds.sdk.api.hpo.Dimension;
import com.dorsadex.vds.sdk.api.hpo.ParameterSpace;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldType;
import com.dorsadex.vds.sdk.nlp.component.pipeline.task.GoldData;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The gold-data analysis step of the generic IE hypermodel: the configuration offers the analyzers
 * that fit the field type, and the OCR analyzer it builds learns corrections from the gold data
 * with the dictionary shipped on the classpath.
 */
public class GoldDataAnalyzersConfigurationTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * One instance serves both the parameter-space lookups and the analyzer built below.
     */
    private final GoldDataAnalyzersConfiguration configuration = new GoldDataAnalyzersConfiguration();

    @Test
    public void numberFieldGetsLetterToNumberCorrectionsLearnedFromGoldData() throws Exception {
        // The lists are compared with order, and components keeps dimension order and then
        // component order within each dimension.
        assertEquals(Arrays.asList("number_locale_analyzers", "letter_to_number_analyzers", "mixed_ocr_analyzers"),
                components(FieldType.NUMBER));
        assertEquals(Arrays.asList("number_to_letter_analyzers", "select_options_analyzers"),
                components(FieldType.PERSON_NAME));
        assertEquals(Collections.singletonList("mixed_ocr_analyzers"), components(FieldType.EMAIL));

        // get(0) needs a non-empty list. init comes before execute because it gives the analyzer
        // its output folder.
        GoldDataAnalyzer analyzer = configuration.letterToNumberOcrAnalyzers().get(0);
        Path output = temp.getRoot().toPath().resolve("analyzers");
        analyzer.init(output);
        // Three records for the field total, each with an empty extra map. The expected file is a
        // header row plus one row per learned correction.
        analyzer.execute(Arrays.asList(
                new GoldData("1O5", "total", "105", Collections.emptyMap()),
                new GoldData("2O0", "total", "200", Collections.emptyMap()),
                new GoldData("S12", "total", "S12", Collections.emptyMap())));

        // "O" read for "0" agrees with both gold values; "S" for "5" agrees with none.
        assertEquals(Arrays.asList("KEY,VALUE", "O,0"),
                Files.readAllLines(output.resolve("ocr-corrections.csv"), StandardCharsets.UTF_8));
    }

    /**
     * Builds a bare field of the given type and asks for its analyzer space with a null first
     * argument and an empty context map. It returns the component names of every dimension in
     * order.
     */
    private List<String> components(FieldType type) {
        FieldInfo field = new FieldInfo.Builder("field").type(type).build();
        ParameterSpace space = configuration.configureAnalyzersParameterSpace(null,
                new DefaultConfigurationContext(field, Collections.emptyMap()));
        return space.getDimensions().stream()
                .map(Dimension::getComponents)
                .flatMap(List::stream)
                .collect(Collectors.toList());
    }
}
