/*
 * Picks a date format priority from the gold texts and stores the enum constant's name as the only
 * content of date-format-priority.txt, in the folder given to init. init must run before execute
 * because output starts out null.
 */
package com.dorsadex.automl.search.text.analyzer;

import com.dorsadex.automl.search.finder.date.DateFormatPriorityFinder;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.nlp.component.pipeline.task.GoldData;
import com.dorsadex.vds.sdk.nlp.component.processing.normalization.DateFormatPriority;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;

public class DateFormatGoldDataAnalyzer implements GoldDataAnalyzer {
    private static final String DATE_FORMAT_PRIORITY_FILE = "date-format-priority.txt";
    private Path output;

    @Override
    public void init(Path output) {
        this.output = output;
    }

    @Override
    public void execute(Collection<GoldData> goldData) {
        // Only the raw text of each gold item feeds the finder; gold values are not used.
        List<String> textValues = goldData.stream()
                .map(GoldData::getText)
                .collect(Collectors.toList());
        DateFormatPriority dateFormatPriority = new DateFormatPriorityFinder().find(textValues);
        saveDateFormatPriority(dateFormatPriority, output);
    }

    private void saveDateFormatPriority(DateFormatPriority dateFormatPriority, Path output) {
        try {
            // FileUtils.write creates missing parent folders and replaces any existing file
            // content with the enum constant's name.
            FileUtils.write(output.resolve(DATE_FORMAT_PRIORITY_FILE).toFile(), dateFormatPriority.name(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new SdkException("Cannot save date format priority", e);
        }
    }
}
