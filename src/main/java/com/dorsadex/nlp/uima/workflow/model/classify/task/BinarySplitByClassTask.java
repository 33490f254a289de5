/*
 * Narrows the parent task's grouping of file paths by class down to two classes, then stores those
 * two as the positive and negative class process variables. getFilePathsByClass first checks that
 * the input folder exists, then takes the parent's grouping and, when it has more than two
 * classes, keeps the two with the most files. setVarsForClasses runs the parent's logic first and
 * then requires exactly two classes.
 */
package com.dorsadex.nlp.uima.workflow.model.classify.task;

import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimap;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class BinarySplitByClassTask extends SplitByClassTask {

    @Override
    protected ListMultimap<String, String> getFilePathsByClass() {
        File directory = new File(inputFolder);
        // Checked here, before the parent's grouping runs, so a missing folder fails with a
        // message that names it.
        if (!directory.exists()) {
            throw new SdkException(new IllegalArgumentException("Directory " + inputFolder + " does not exist"));
        }
        ListMultimap<String, String> result = super.getFilePathsByClass();
        // Fewer than two classes pass through unchanged here; that case only fails later, in
        // setVarsForClasses.
        if(result.keySet().size() > 2) {
            limitNumberOfClasses(result, 2);
        }
        return result;
    }

    @Override
    protected void setVarsForClasses(Multimap<String, String> filesByCategory) throws IOException {
        super.setVarsForClasses(filesByCategory);
        // Sorting by name makes the assignment independent of key order, e.g. "spam" and "ham"
        // give positive "ham" and negative "spam".
        List<String> classes = filesByCategory.keySet().stream().sorted().collect(Collectors.toList());
        if(classes.size() != 2) {
            throw new IllegalArgumentException("Must be exactly 2 classes, but " + classes.size() +" found: " +
                    classes);
        }
        setProcessVariable("positiveClass", classes.get(0));
        setProcessVariable("negativeClass", classes.get(1));
    }

    private void limitNumberOfClasses(Multimap<String, String> result, int maxClasses) {
        // Orders classes by file count, largest first, and keeps the first maxClasses, e.g. a:5,
        // b:3, c:9 keeps c and a; ties at the cutoff follow the map's iteration order.
        List<String> keepClasses = result.asMap()
                .entrySet()
                .stream()
                .sorted((entry1, entry2) -> Integer.compare(entry2.getValue().size(), entry1.getValue().size()))
                .limit(maxClasses)
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
        // The key set is copied first because removeAll changes the multimap's own key view while
        // the stream walks it.
        new ArrayList<>(result.keySet()).stream()
                .filter(k -> !keepClasses.contains(k))
                .forEach(result::removeAll);
    }
    
    public static class Builder extends SplitByClassTask.Builder<BinarySplitByClassTask> {
        @Override
        protected Class<BinarySplitByClassTask> getTaskClass() {
            return BinarySplitByClassTask.class;
        }
    }
}
