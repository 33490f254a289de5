/*
 * Sends one record to the Python process and turns the reply into a Prediction. The record is
 * encoded with the SVM codec and sent as a "data" message tagged with uid. An "error" reply fails
 * the call. Otherwise the reply data is decoded from JSON as a list of scores, and each score
 * becomes a PredictionResult.
 */
package com.dorsadex.automl.ml.bridge.python.commands;

import com.google.common.base.Preconditions;
import com.dorsadex.automl.ml.bridge.python.ipc.Message;
import com.dorsadex.automl.ml.bridge.python.ipc.ProcessIPC;
import com.dorsadex.automl.ml.bridge.python.ipc.codec.Codec;
import com.dorsadex.automl.ml.bridge.python.ipc.codec.CodecType;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.ml.Prediction;
import com.dorsadex.vds.sdk.api.ml.PredictionResult;
import com.dorsadex.vds.sdk.api.ml.dataset.Record;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Generic python predict command class.
 */
public class PythonPredictCommand implements PythonCommand {

  private ProcessIPC ipc;
  private String uid;
  private Record record;

  private PythonPredictCommand(Builder builder) {
    ipc = builder.ipc;
    uid = builder.uid;
    record = builder.record;
  }

  @Override
  @SuppressWarnings("unchecked")
  public Optional<Prediction> execute() {
    try {
      Codec svmCodec = CodecType.get(CodecType.SVM);
      Message response =
          ipc.request(new Message(uid, "data", CodecType.SVM, svmCodec.encode(record)));

      Preconditions.checkState(!response.getMessageType().equals("error"),
          "Predict error occurred: %s",
          response.getData());

      Codec jsonCodec = CodecType.get(CodecType.JSON);
      List<PredictionResult> results = new ArrayList<>();
      int i = 0;
      // Each score is labelled with its position in the response
      for (Double score : (List<Double>) jsonCodec.decode(response.getData(), List.class)) {
        // For example, a reply of [0.1, 0.9] yields label "0" with score 0.1 and label "1" with
        // score 0.9. A null element fails when it is unboxed.
        results.add(
            PredictionResult.builder()
                .label(String.valueOf(i++))
                .score(BigDecimal.valueOf(score))
                .build());
      }

      // On success the Optional is always present. An empty score list gives a Prediction with no
      // results.
      return Optional.of(Prediction.builder().results(results).build());
    } catch (Exception e) {
      throw new SdkException(e);
    }
  }

  public static Builder builder() {
    return new Builder();
  }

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
}
