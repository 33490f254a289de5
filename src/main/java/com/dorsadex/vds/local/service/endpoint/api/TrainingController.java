/*
 * Exposes training over HTTP under the configured base path. POST /trainings starts a background
 * training from the request body and answers with its id. GET /trainings/{trainingId} reports the
 * state of that training. Both delegate to TrainingService and answer 200 whenever no exception
 * escapes.
 */
package com.dorsadex.vds.local.service.endpoint.api;

import com.dorsadex.spa.automl.model.request.TrainingRequest;
import com.dorsadex.spa.automl.model.response.TrainingDetails;
import com.dorsadex.spa.automl.model.response.TrainingResponse;
import com.dorsadex.vds.local.service.service.TrainingService;
import com.dorsadex.vds.util.RestExecutionLocalProfile;

import javax.validation.Valid;
import javax.validation.constraints.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestExecutionLocalProfile
@Validated
@RestController
@RequestMapping(value = "${automl.service.base-path}")
public class TrainingController {

    @Autowired
    private TrainingService service;

    @PostMapping(value = "/trainings", consumes = "application/json;charset=UTF-8", produces = "application/json;charset=UTF-8")
    public ResponseEntity<TrainingResponse> startTraining(@Valid @RequestBody TrainingRequest request) {
        // Returns as soon as the task is submitted; the id in the body is checked by
        // TrainingService, not by an annotation here.
        String trainingId = service.startTraining(request);

        // The training id is carried back in the message field.
        TrainingResponse response = new TrainingResponse()
                .setMessage(trainingId);

        return ResponseEntity.status(HttpStatus.OK).body(response);
    }

    /**
     * The path pattern equals TrainingService's id pattern, but unlike startTraining this lookup
     * has no extra check rejecting '.' and '..'.
     */
    @GetMapping(value = "/trainings/{trainingId}", produces = "application/json;charset=UTF-8")
    public ResponseEntity<TrainingDetails> getTrainingById(@Pattern(regexp = "[a-z0-9._-]+")
                                                           @PathVariable("trainingId") String trainingId) {

        TrainingDetails trainingState = service.getTrainingState(trainingId);
        return ResponseEntity.status(HttpStatus.OK).body(trainingState);
    }
}
