/*
 * Checks date, amount and dictionary normalizers against the values they return. Each test writes
 * its input file into a temporary folder and hands it over through resource, which builds the
 * Resource the normalizer reads; in every assertion here, text the normalizer cannot read comes
 * back unchanged.
 */
package com.dorsadex.vds.sdk.nlp.component.processing;

import static org.junit.Assert.assertEquals;

import com.dorsadex.nlp.uima.util.JsonSerializationUtil;
import com.dorsadex.vds.nlp.uima.model.lifecycle.ComponentContext;
import com.dorsadex.vds.sdk.api.hypermodel.Resource;
import com.dorsadex.vds.sdk.nlp.component.processing.normalization.AmountFormatNormalizer;
import com.dorsadex.vds.sdk.nlp.component.processing.normalization.DateFormatNormalizer;
import com.dorsadex.vds.sdk.nlp.component.processing.normalization.DateFormatPriority;
import com.dorsadex.vds.sdk.nlp.component.processing.normalization.DictionaryReplacementNormalizer;
import com.dorsadex.vds.sdk.nlp.component.processing.normalization.OcrErrorsDateNormalizer;
import com.dorsadex.vds.sdk.nlp.component.pipeline.BaseConfigurationContext;
import com.dorsadex.vds.sdk.nlp.normalization.impl.OcrDateNormalizer;
import com.dorsadex.vds.sdk.nlp.normalization.impl.TextToDateNormalizer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The normalizers read the files that the gold data analyzers write for a field.
 */
public class NormalizersTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void datePriorityDecidesBetweenDayAndMonth() throws IOException {
        // The priority file holds just the enum constant's name.
        File dayFirst = write("day.txt", DateFormatPriority.DAY_PRIOR_MONTH.name());
        File monthFirst = write("month.txt", DateFormatPriority.MONTH_PRIOR_DAY.name());

        // The same "03/04/2020" gives 3 April when the day comes first and 4 March when the month
        // comes first.
        assertEquals("2020-04-03", new DateFormatNormalizer.Builder().formatResource(resource(dayFirst)).build().normalize("03/04/2020"));
        assertEquals("2020-03-04", new DateFormatNormalizer.Builder().formatResource(resource(monthFirst)).build().normalize("03/04/2020"));
        // formatPattern sets the output form, and a month written out in words is read as well.
        assertEquals("04.03.2020", new DateFormatNormalizer.Builder().formatResource(resource(monthFirst))
                .formatPattern("dd.MM.yyyy").build().normalize("March 4, 2020"));
        assertEquals("no date", new DateFormatNormalizer.Builder().formatResource(resource(monthFirst)).build().normalize("no date"));
        assertEquals("10/03/2019", new OcrErrorsDateNormalizer().normalize("1O/O3/2OI9"));
        assertEquals("Oct 21, 2019", new OcrErrorsDateNormalizer().normalize("Oct 2l, 2019"));
    }

    @Test
    public void dayBeyondTheMonthIsNoDate() {
        // April has 30 days, so day 31 is no date and both normalizers return the text as given.
        assertEquals("31/04/2020", new DateFormatNormalizer.Builder().build().normalize("31/04/2020"));
        assertEquals("31/04/2018", new OcrDateNormalizer().normalize("31/04/2018"));
    }

    @Test
    public void longNumberInDateTextIsNoDate() {
        // An 11-digit number in the text is not taken for a date.
        assertEquals("order 12345678901 next week", new TextToDateNormalizer().normalize("order 12345678901 next week"));
    }

    @Test
    public void amountIsReadInTheDetectedLocale() throws IOException {
        File locale = folder.newFile("locale.json");
        JsonSerializationUtil.writeObject(locale, Locale.GERMANY);

        // In the German form '.' groups thousands and ',' marks decimals, so "1.234,5 €" is
        // 1234.50, printed with two decimals.
        assertEquals("1234.50", new AmountFormatNormalizer(resource(locale)).normalize("1.234,5 €"));
        // With no locale file at that path, "$1,234.5" still reads as 1234.50.
        assertEquals("1234.50", new AmountFormatNormalizer(resource(new File(folder.getRoot(), "none.json"))).normalize("$1,234.5"));
        assertEquals("n/a", new AmountFormatNormalizer(resource(locale)).normalize("n/a"));
    }

    @Test
    public void dictionaryReplacesLongestKeysFirst() throws IOException {
        File dictionary = write("ocr-corrections.csv", "KEY,VALUE\nO,0\nUS$,USD\n");
        // US$ becomes USD and each O becomes 0, turning "1OO" into 100.
        assertEquals("USD 100", new DictionaryReplacementNormalizer(resource(dictionary)).normalize("US$ 1OO"));
    }

    private File write(String name, String content) throws IOException {
        Path path = folder.getRoot().toPath().resolve(name);
        Files.write(path, content.getBytes(StandardCharsets.UTF_8));
        return path.toFile();
    }

    /**
     * The model resource of a file in the resources folder, as the normalizers configuration gets it.
     */
    private Resource resource(File file) {
        // resourcesPath is set on the shared ComponentContext before each lookup, and the file is
        // asked for by its name with a leading slash.
        ComponentContext.getInstance().setParameter("resourcesPath", folder.getRoot().toPath());
        return new BaseConfigurationContext(Collections.emptyMap()).getResource("/" + file.getName());
    }
}
