/*
 * Loads, the first time a field name is seen, the normalizer list stored for that field under the
 * folder, and caches it by field name. Each field's value then runs through its list in order,
 * each normalizer taking the previous output.
 */
package com.dorsadex.vds.sdk.nlp.component.processing;

import com.dorsadex.nlp.uima.util.JsonSerializationUtil;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.hypermodel.Resource;
import com.dorsadex.vds.sdk.api.nlp.model.Field;
import com.dorsadex.vds.sdk.api.nlp.model.IeDocument;
import com.dorsadex.vds.sdk.api.nlp.normalization.Normalizer;
import com.dorsadex.vds.sdk.api.nlp.processing.Processor;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Applies to the value of every extracted field the normalizers selected for that field during
 * training: "&lt;folder&gt;/&lt;field code&gt;/best-normalizers.json" (written by the best normalizers
 * search). A field without that file keeps its value.
 */
public class SelectedNormalizersProcessor implements Processor<IeDocument> {

    public static final String BEST_NORMALIZERS_FILE = "best-normalizers.json";

    private final Resource normalizersFolder;
    /**
     * Caches the list per field name, including empty lists for fields without a file, so each
     * file is looked up at most once; transient keeps the cache out of serialized state.
     */
    private final transient Map<String, List<Normalizer>> normalizersByField = new ConcurrentHashMap<>();

    public SelectedNormalizersProcessor(Resource normalizersFolder) {
        this.normalizersFolder = normalizersFolder;
    }

    @Override
    public void process(IeDocument document) {
        for (Field field : document.findFields()) {
            // If readNormalizers throws, no entry is cached and the exception propagates out of
            // process.
            List<Normalizer> normalizers = normalizersByField.computeIfAbsent(field.getName(), this::readNormalizers);
            // Null values and fields without selected normalizers keep their value.
            if (field.getValue() != null && !normalizers.isEmpty()) {
                String value = field.getValue();
                for (Normalizer normalizer : normalizers) {
                    value = normalizer.normalize(value);
                }
                field.setValue(value);
            }
        }
    }

    private List<Normalizer> readNormalizers(String fieldCode) {
        // A folder at /m/norm and field "invoice_total" give
        // /m/norm/invoice_total/best-normalizers.json.
        File file = normalizersFolder.getPath().resolve(fieldCode).resolve(BEST_NORMALIZERS_FILE).toFile();
        if (!file.isFile()) {
            return Collections.emptyList();
        }
        try {
            // The cast is unchecked; the file must deserialize to a list of Normalizer objects.
            return (List<Normalizer>) JsonSerializationUtil.readObject(file);
        } catch (IOException e) {
            // Read failures are wrapped with the file path, so the failing field can be seen in
            // the message.
            throw new SdkException("Cannot read normalizers from " + file, e);
        }
    }
}
