/*
 * Sends an "extract" request with a JSON configuration that holds one document's id, content and
 * text, then converts the JSON reply into named groups of Feature objects. initModelContext is the
 * hook that writes the document fields into the configuration. execute encodes that configuration,
 * checks the reply type, and rebuilds each group from maps with "name" and "value" entries. An
 * "error" reply or any failure in encoding, IPC or conversion is rethrown as SdkException.
 */
package com.dorsadex.automl.ml.bridge.python.commands.fe;

import com.google.common.base.Preconditions;
import com.dorsadex.automl.ml.bridge.python.BaseConfiguration;
import com.dorsadex.automl.ml.bridge.python.commands.BasePythonCommand;
import com.dorsadex.automl.ml.bridge.python.ipc.Message;
import com.dorsadex.automl.ml.bridge.python.ipc.codec.CodecType;
import com.dorsadex.automl.util.CommonUtils;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.model.Document;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class PythonFEExtractCommand extends BasePythonCommand {

    public static class Builder extends BasePythonCommand.Builder<Builder, PythonFEExtractCommand> {

        /**
         * Must be set before the configuration is built, because initModelContext dereferences it
         * and a null document throws NullPointerException.
         */
        private Document document;

        public Builder document(Document document) {
            this.document = document;
            return this;
        }

        @Override
        public PythonFEExtractCommand build() {
            return new PythonFEExtractCommand(this);
        }
    }

    private static final String DOCUMENT_ID_KEY = "document:id";
    private static final String DOCUMENT_CONTENT_KEY = "document:content";
    private static final String DOCUMENT_TEXT_KEY = "document:text";

    /**
     * Decoding target: a map from group key to a collection of raw JSON objects, each one read as
     * a Map.
     */
    private static final Type MAP_TYPE = CommonUtils.getType(Map.class, String.class, Collection.class);

    private Document document;

    private PythonFEExtractCommand(Builder builder) {
        super(builder);
        this.document = builder.document;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Optional<Map<String, Collection<Feature>>> execute() {
        try {
            Message message = ipc.request(new Message(this.uid, "extract", CodecType.JSON, jsonCodec.encode(getConfiguration())));
            Preconditions.checkState(!message.getMessageType().equals("error"),
                    "Extract error occurred: %s", message.getData());

            // The element type Map is raw, which is why this method carries the unchecked
            // suppression.
            Map<String, Collection<Map>> data = jsonCodec.decode(message.getData(), MAP_TYPE);

            // Sized to the number of groups in the reply; an empty reply map yields an empty but
            // present result.
            Map<String, Collection<Feature>> features = new HashMap<>(data.size());
            data.forEach((key, values) -> {
                Collection<Feature> value = new ArrayList<>(values.size());
                // Each element must hold a String "name" and a Double "value", and a failed cast
                // ends up wrapped in SdkException. For example, {"tf": [{"name": "a", "value":
                // 0.5}]} gives key "tf" with one Feature named a with value 0.5.
                values.forEach(feature -> value.add(new Feature((String) feature.get("name"), (Double) feature.get("value"))));
                features.put(key, value);
            });
            return Optional.of(features);
        } catch (Exception e) {
            throw new SdkException(e);
        }
    }

    @Override
    protected void initModelContext(BaseConfiguration configuration) {
        configuration.setValue(DOCUMENT_ID_KEY, this.document.getId());
        configuration.setValue(DOCUMENT_CONTENT_KEY, this.document.getContent());
        configuration.setValue(DOCUMENT_TEXT_KEY, this.document.getText());
    }

    @SuppressWarnings("unused")
    private static Map<String, Collection<Feature>> toFeatures(Map<String, Collection<Map>> data) {
        Map<String, Collection<Feature>> features = new HashMap<>(data.size());
        data.forEach((key, values) -> {
            Collection<Feature> value = new ArrayList<>(values.size());
            values.forEach(feature -> value.add(new Feature((String) feature.get("name"), (Double) feature.get("value"))));
            features.put(key, value);
        });
        return features;
    }

    public static Builder builder() {
        return new Builder();
    }
}
