/*
 * Turns each document into field-by-field comparisons and prints them once per evaluation type.
 * process groups gold and extracted fields by name, each group in begin/end order. It pairs the
 * i-th gold field with the i-th extracted one and judges every pair by value. calculate re-judges
 * the same pairs for each StatisticsEvaluationType and runs the CSV printers into one sub-folder
 * per type. The remaining printers then get the value-based results in the base folder.
 */
package com.dorsadex.vds.sdk.nlp.component.statistics;

import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.Field;
import com.dorsadex.vds.sdk.api.nlp.model.GoldField;
import com.dorsadex.vds.sdk.nlp.component.statistics.mapper.FieldResultMapper;
import com.dorsadex.vds.sdk.nlp.component.statistics.model.FieldResult;
import com.dorsadex.vds.sdk.nlp.component.statistics.model.IeDocumentResult;
import com.dorsadex.vds.sdk.nlp.component.statistics.model.StatisticsField;
import com.dorsadex.vds.sdk.nlp.component.statistics.printer.BaseCSVPrinter;
import com.dorsadex.vds.sdk.nlp.component.statistics.printer.StatisticsPrinter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * Information extraction statistics: in every document the gold fields and the extracted fields of
 * the same name are paired in text order, and each pair is judged (see {@link FieldResultMapper}).
 * The CSV statistics of each {@link StatisticsEvaluationType} go to the sub-folder named after it,
 * for example "value_based/per-field.csv"; the other printers (estimated accuracy by score) write the
 * value-based results into the output folder itself.
 */
public class IeStatisticsCalculator extends BaseStatisticsCalculator<IeDocumentResult> {

    @Override
    public IeDocumentResult process(Document document) {
        // TreeMaps make names iterate alphabetically, so field results and the group string come
        // out in a stable order.
        Map<String, List<StatisticsField>> gold = new TreeMap<>();
        // Gold fields carry no score; only extracted ones do.
        sorted(document.findAll(GoldField.class)).forEach(field -> gold.computeIfAbsent(field.getName(), n -> new ArrayList<>())
                .add(new StatisticsField.Builder().name(field.getName()).value(field.getValue()).text(field.getText()).build()));
        Map<String, List<StatisticsField>> extracted = new TreeMap<>();
        sorted(document.findAll(Field.class)).forEach(field -> extracted.computeIfAbsent(field.getName(), n -> new ArrayList<>())
                .add(new StatisticsField.Builder().name(field.getName()).value(field.getValue()).text(field.getText())
                        .score(field.getScore()).build()));

        TreeSet<String> names = new TreeSet<>(gold.keySet());
        names.addAll(extracted.keySet());
        List<FieldResult> fieldResults = new ArrayList<>();
        for (String name : names) {
            List<StatisticsField> goldFields = gold.getOrDefault(name, new ArrayList<>());
            List<StatisticsField> extractedFields = extracted.getOrDefault(name, new ArrayList<>());
            // Unequal counts pair the surplus with null: two gold and one extracted "date" give
            // (g1, e1) and (g2, null), and the second pair is judged FN.
            for (int i = 0; i < Math.max(goldFields.size(), extractedFields.size()); i++) {
                StatisticsField goldField = i < goldFields.size() ? goldFields.get(i) : null;
                StatisticsField extractedField = i < extractedFields.size() ? extractedFields.get(i) : null;
                fieldResults.add(new FieldResult(name, goldField, extractedField,
                        FieldResultMapper.getResultType(goldField, extractedField, StatisticsEvaluationType.VALUE_BASED)));
            }
        }
        // The group joins only gold names, so a document with gold "date" and "total" gets
        // "date|total" whatever was extracted.
        return new IeDocumentResult(document.getId(), String.join("|", gold.keySet()), fieldResults);
    }

    @Override
    public void calculate(Collection<IeDocumentResult> results) {
        // Printers are split by class, and only BaseCSVPrinter subclasses run once per evaluation
        // type.
        List<StatisticsPrinter> csvPrinters = printers.stream()
                .filter(printer -> printer instanceof BaseCSVPrinter)
                .collect(Collectors.toList());
        List<StatisticsPrinter> otherPrinters = printers.stream()
                .filter(printer -> !(printer instanceof BaseCSVPrinter))
                .collect(Collectors.toList());
        for (StatisticsEvaluationType type : StatisticsEvaluationType.values()) {
            List<IeDocumentResult> typed = results.stream()
                    .map(result -> result.withEvaluationType(type))
                    .collect(Collectors.toList());
            // When no folder is set, null is passed on and print throws; otherwise the sub-folders
            // are "value_based" and "text_based".
            print(csvPrinters, typed, outputFolder == null ? null : outputFolder.resolve(type.name().toLowerCase()));
        }
        // The other printers get the original results, which process judged by value.
        print(otherPrinters, results, outputFolder);
    }

    /**
     * Pairing depends on this order: the earliest gold "date" meets the earliest extracted "date".
     */
    private static <T extends Element> List<T> sorted(Collection<T> elements) {
        return elements.stream()
                .sorted(Comparator.comparingInt(Element::getBegin).thenComparingInt(Element::getEnd))
                .collect(Collectors.toList());
    }
}
