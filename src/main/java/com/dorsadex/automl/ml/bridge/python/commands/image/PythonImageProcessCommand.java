/*
 * Sends one image document to the Python side with a "process" request and returns the decoded
 * reply. initModelContext stores the document's id, its text and a name-to-value map of its
 * DocumentAttribute entries under "document:" keys, then adds the builder's params. execute
 * JSON-encodes the configuration and sends it over ipc under the command uid. An "error" reply, or
 * any failure during the exchange or decoding, is rethrown as an SdkException. Otherwise the reply
 * data is decoded into a map and returned.
 */
package com.dorsadex.automl.ml.bridge.python.commands.image;

import com.google.common.base.Preconditions;
import com.dorsadex.automl.ml.bridge.python.BaseConfiguration;
import com.dorsadex.automl.ml.bridge.python.commands.BasePythonCommand;
import com.dorsadex.automl.ml.bridge.python.ipc.Message;
import com.dorsadex.automl.ml.bridge.python.ipc.codec.CodecType;
import com.dorsadex.automl.util.CommonUtils;
import com.dorsadex.vds.nlp.document.attribute.DocumentAttribute;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.model.Document;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public class PythonImageProcessCommand extends BasePythonCommand {
    private static final String MODEL_CONTEXT_IMAGE_ID_KEY = "document:id";
    private static final String MODEL_CONTEXT_IMAGE_CONTENT_KEY = "document:content";
    private static final String MODEL_CONTEXT_IMAGE_ATTRS_KEY = "document:attrs";

    /**
     * This is the target type for decoding the reply, a parameterized type built from Map, String
     * and Object. It is created once and shared by every instance.
     */
    private static final Type MAP_TYPE = CommonUtils.getType(Map.class, String.class, Object.class);

    private Document document;

    private Map<String, Object> params;

    private PythonImageProcessCommand(Builder builder) {
        super(builder);
        this.document = builder.document;
        this.params = builder.params;
    }

    @Override
    public Optional<Map<String, Object>> execute() {
        try {
            final Message response = ipc.request(
                    new Message(
                            uid,
                            "process",
                            CodecType.JSON,
                            jsonCodec.encode(getConfiguration())
                    )
            );
            Preconditions.checkState(
                    !response.getMessageType().equals("error"),
                    "Image process error occurred: %s",
                    response.getData()
            );
            // Decoding runs inside the try, so malformed reply data also ends as an SdkException.
            // Because the result goes through Optional.of, a call that returns at all never
            // returns an empty Optional.
            final Map<String, Object> result = jsonCodec.decode(response.getData(), MAP_TYPE);
            return Optional.of(result);
        } catch (Exception e) {
            throw new SdkException(e);
        }
    }

    @Override
    protected void initModelContext(BaseConfiguration configuration) {
        configuration.setValue(MODEL_CONTEXT_IMAGE_ID_KEY, document.getId());
        configuration.setValue(MODEL_CONTEXT_IMAGE_CONTENT_KEY, document.getText());
        configuration.setValue(MODEL_CONTEXT_IMAGE_ATTRS_KEY, getDocumentAttributes());
        // Params are added after the document keys, so an entry named like "document:id" reaches
        // the configuration after the fixed value. A null params map would make forEach throw
        // NullPointerException.
        params.forEach(configuration::setValue);
    }

    private Map<String, String> getDocumentAttributes() {
        // Collectors.toMap throws IllegalStateException when two attributes share a name, and
        // NullPointerException when an attribute value is null. For example, attributes lang=en
        // and lang=fr on one document fail here.
        return document.findAll(DocumentAttribute.class).stream()
                .collect(
                        Collectors.toMap(
                                DocumentAttribute::getName,
                                DocumentAttribute::getValue
                        )
                );
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder extends BasePythonCommand.Builder<Builder, PythonImageProcessCommand> {

        private Document document;

        /**
         * This starts as an empty map so the forEach in initModelContext has something to iterate.
         * params() replaces it with the caller's own map, not a copy.
         */
        private Map<String, Object> params = new HashMap<>();

        public Builder document(Document document) {
            this.document = document;
            return this;
        }

        public Builder params(Map<String, Object> params) {
            this.params = params;
            return this;
        }

        @Override
        public PythonImageProcessCommand build() {
            return new PythonImageProcessCommand(this);
        }

    }

}
