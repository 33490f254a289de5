/*
 * Declares the AutoML service's HTTP endpoints as Feign methods. They cover artifact lookup, model
 * listing, model execution, per-model statistics, and starting, polling and stopping a training.
 * Each method's correlationId argument fills the header template on the interface, so every call
 * needs a UUID. Braced path segments take the values of the @Param arguments with the same names.
 */
package com.dorsadex.spa.automl;

import com.dorsadex.spa.automl.model.request.ExecutionRequest;
import com.dorsadex.spa.automl.model.request.TrainingRequest;
import com.dorsadex.spa.automl.model.response.Artifact;
import com.dorsadex.spa.automl.model.response.ArtifactDetails;
import com.dorsadex.spa.automl.model.response.AutomationRateStatistic;
import com.dorsadex.spa.automl.model.response.ExecutionResponse;
import com.dorsadex.spa.automl.model.response.Model;
import com.dorsadex.spa.automl.model.response.TrainingDetails;
import com.dorsadex.spa.automl.model.response.TrainingResponse;

import feign.Headers;
import feign.Param;
import feign.QueryMap;
import feign.RequestLine;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Feign client for the AutoML REST API; every request carries a correlation id header.
 */
@Headers({
    "Content-Type: application/json",
    "X-Correlation-ID: {correlationId}"
})
public interface AutoMlApiClient {

  @RequestLine("GET /v1/artifacts")
  List<Artifact> getArtifacts(@Param("correlationId") UUID correlationId);

  @RequestLine("GET /v1/artifacts/{artifactId}")
  ArtifactDetails getArtifactDetails(@Param("correlationId") UUID correlationId, @Param("artifactId") String artifactId);

  @RequestLine("GET /v1/models")
  List<Model> getModels(@Param("correlationId") UUID correlationId, @QueryMap Map<String, String> queryParams);

  @RequestLine("POST /v1/models/{modelId}/execute")
  ExecutionResponse executeModel(@Param("correlationId") UUID correlationId, @Param("modelId") String modelId,
      ExecutionRequest request);

  @RequestLine("GET /v1/models/{modelId}/statistics/{statisticType}")
  AutomationRateStatistic getStatistics(@Param("correlationId") UUID correlationId, @Param("modelId") String modelId,
      @Param("statisticType") String statisticType);

  @RequestLine("POST /v1/trainings")
  TrainingResponse startTraining(@Param("correlationId") UUID correlationId, TrainingRequest request);

  @RequestLine("GET /v1/trainings/{trainingId}")
  TrainingDetails getTrainingStatus(@Param("correlationId") UUID correlationId, @Param("trainingId") String trainingId);

  // This call has a void return, so callers get no response body. Stopping a training is expressed
  // only by the DELETE verb on the training id.
  @RequestLine("DELETE /v1/trainings/{trainingId}")
  void stopTraining(@Param("correlationId") UUID correlationId, @Param("trainingId") String trainingId);
}
