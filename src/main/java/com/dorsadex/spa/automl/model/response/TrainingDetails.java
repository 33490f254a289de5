/*
 * Training response pairing an id with a nested TrainingStatus; both setters return this so they
 * can be chained.
 */
package com.dorsadex.spa.automl.model.response;

public class TrainingDetails {

  private String id;
  private TrainingStatus trainingStatus;

  public String getId() {
    return id;
  }

  public TrainingDetails setId(String id) {
    this.id = id;
    return this;
  }

  public TrainingStatus getTrainingStatus() {
    return trainingStatus;
  }

  public TrainingDetails setTrainingStatus(TrainingStatus trainingStatus) {
    this.trainingStatus = trainingStatus;
    return this;
  }
}
