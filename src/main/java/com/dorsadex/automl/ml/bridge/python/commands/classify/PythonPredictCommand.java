/*
 * Sends one record to the Python side as an SVM-encoded "predict" message and turns the reply, a
 * JSON list of scores, into a Prediction. Unlike the other commands it implements PythonCommand
 * directly, so it sends no configuration and keeps its own static SVM and JSON codecs. The builder
 * supplies the IPC channel, the uid and the record, and the constructor copies them.
 */
package com.dorsadex.automl.ml.bridge.python.commands.classify;

import com.google.common.base.Preconditions;
import com.dorsadex.automl.ml.bridge.python.commands.PythonCommand;
import com.dorsadex.automl.ml.bridge.python.ipc.Message;
import com.dorsadex.automl.ml.bridge.python.ipc.ProcessIPC;
import com.dorsadex.automl.ml.bridge.python.ipc.codec.Codec;
import com.dorsadex.automl.ml.bridge.python.ipc.codec.CodecType;
import com.dorsadex.automl.util.CommonUtils;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.ml.Prediction;
import com.dorsadex.vds.sdk.api.ml.PredictionResult;
import com.dorsadex.vds.sdk.api.ml.dataset.Record;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class PythonPredictCommand implements PythonCommand {

    public static class Builder {

        private ProcessIPC ipc;
        private String uid;
        private Record record;

        public Builder ipc(ProcessIPC ipc) {
            this.ipc = ipc;
            return this;
        }

        public Builder uid(String uid) {
            this.uid = uid;
            return this;
        }

        public Builder record(Record record) {
            this.record = record;
            return this;
        }

        public PythonPredictCommand build() {
            return new PythonPredictCommand(this);
        }
    }

    /**
     * Shared by all instances; it encodes the record itself into the message body instead of a
     * configuration.
     */
    private static Codec<String, Record> svmCodec = CodecType.get(CodecType.SVM);
    private static Codec<String, Object> jsonCodec = CodecType.get(CodecType.JSON);
    /**
     * Target type for decoding the reply body as a list of doubles.
     */
    private static final Type LIST_SCORES_TYPE = CommonUtils.getType(List.class, Double.class);

    private ProcessIPC ipc;
    private String uid;
    private Record record;

    private PythonPredictCommand(Builder builder) {
        this.ipc = builder.ipc;
        this.uid = builder.uid;
        this.record = builder.record;
    }

    @Override
    public Optional<Prediction> execute() {
        try {
            Message message = ipc.request(new Message(this.uid, "predict", CodecType.SVM, svmCodec.encode(this.record)));
            Preconditions.checkState(!message.getMessageType().equals("error"),
                    "Classify predict error occurred: %s", message.getData());
            List<PredictionResult> results = new ArrayList<>();
            // A reply such as [0.1, 0.9] becomes two results, label "0" with score 0.1 and label
            // "1" with score 0.9; an empty list yields a Prediction with no results.
            List<Double> scores = jsonCodec.decode(message.getData(), LIST_SCORES_TYPE);
            int index = 0;
            for (Double score : scores) {
                results.add(
                        PredictionResult.builder()
                                .label(String.valueOf(index++))
                                .score(BigDecimal.valueOf(score))
                                .build()
                );
            }
            return Optional.of(Prediction.builder().results(results).build());
        } catch (Exception e) {
            // Decoding failures, a null score reaching BigDecimal.valueOf, and the
            // IllegalStateException from an error reply all leave as SdkException.
            throw new SdkException(e);
        }
    }

    public static Builder builder() {
        return new Builder();
    }
}
