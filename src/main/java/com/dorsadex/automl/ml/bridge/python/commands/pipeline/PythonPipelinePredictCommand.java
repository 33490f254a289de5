/*
 * Sends one document to the Python side with a "predict" request and returns the decoded reply.
 * initModelContext stores the document's id, content, text and a name-to-value map of its
 * DocumentAttribute entries under "document:" keys, then adds the builder's params. execute
 * JSON-encodes that configuration and sends it over ipc under the command uid. An "error" reply,
 * or any failure while exchanging or decoding, is rethrown as an SdkException. Otherwise the reply
 * data is decoded into a map and wrapped in an Optional.
 */
package com.dorsadex.automl.ml.bridge.python.commands.pipeline;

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

/**
 * Issues pipeline prediction/processing command for Python backend.
 *
 */
public class PythonPipelinePredictCommand extends BasePythonCommand {

    private static final String MODEL_CONTEXT_DOCUMENT_ID_KEY = "document:id";

    private static final String MODEL_CONTEXT_DOCUMENT_CONTENT_KEY = "document:content";

    /**
     * Content and text go under separate keys: the content key takes getContent() and this key
     * takes getText().
     */
    private static final String MODEL_CONTEXT_DOCUMENT_TEXT_KEY = "document:text";

    private static final String MODEL_CONTEXT_DOCUMENT_ATTRS_KEY = "document:attrs";

    /**
     * This is the decode target for the reply, built once from Map, String and Object and shared
     * by every instance.
     */
    private static final Type MAP_TYPE = CommonUtils.getType(Map.class, String.class, Object.class);

    private Document document;

    private Map<String, Object> params;

    private PythonPipelinePredictCommand(Builder builder) {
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
                            "predict",
                            CodecType.JSON,
                            jsonCodec.encode(getConfiguration())
                    )
            );
            Preconditions.checkState(
                    !response.getMessageType().equals("error"),
                    "Pipeline predict error occurred: %s",
                    response.getData()
            );
            // Decoding runs inside the try, so bad reply data also ends as an SdkException.
            // Optional.of means a call that returns at all never returns an empty Optional.
            final Map<String, Object> result = jsonCodec.decode(response.getData(), MAP_TYPE);
            return Optional.of(result);
        } catch (Exception e) {
            throw new SdkException(e);
        }
    }

    @Override
    protected void initModelContext(BaseConfiguration configuration) {
        configuration.setNotNullableValue(MODEL_CONTEXT_DOCUMENT_ID_KEY, document.getId());
        configuration.setNotNullableValue(MODEL_CONTEXT_DOCUMENT_CONTENT_KEY, document.getContent());
        configuration.setNotNullableValue(MODEL_CONTEXT_DOCUMENT_TEXT_KEY, document.getText());
        // Attributes are collected with put into a HashMap, so a repeated name keeps the last
        // value in findAll's order and null values are kept. For example, lang=en followed by
        // lang=fr sends lang=fr.
        final Map<String, String> documentAttrs = new HashMap<>();
        document.findAll(DocumentAttribute.class).forEach(attr -> documentAttrs.put(attr.getName(), attr.getValue()));
        // The attribute map goes through setValue, while the id, content and text entries use
        // setNotNullableValue.
        configuration.setValue(MODEL_CONTEXT_DOCUMENT_ATTRS_KEY, documentAttrs);
        // Params run last, so an entry such as "document:text" reaches the configuration after the
        // document's own value. A null params map would make forEach throw NullPointerException.
        params.forEach(configuration::setValue);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder extends BasePythonCommand.Builder<Builder, PythonPipelinePredictCommand> {

        private Document document;

        /**
         * This starts as an empty map so the forEach in initModelContext has something to iterate
         * when params() is never called. params() stores the caller's map by reference.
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
        public PythonPipelinePredictCommand build() {
            return new PythonPipelinePredictCommand(this);
        }

    }

}
