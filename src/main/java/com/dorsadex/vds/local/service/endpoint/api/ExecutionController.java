/*
 * Exposes model execution over HTTP. A JSON POST to /models/{modelId}/execute under the configured
 * base path is validated and passed to ExecutionService, and its string result comes back in an
 * ExecutionResponse with status 200.
 */
package com.dorsadex.vds.local.service.endpoint.api;

import com.dorsadex.spa.automl.model.request.ExecutionRequest;
import com.dorsadex.spa.automl.model.response.ExecutionResponse;
import com.dorsadex.vds.local.service.service.ExecutionService;
import com.dorsadex.vds.util.RestExecutionLocalProfile;

import javax.validation.Valid;
import javax.validation.constraints.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestExecutionLocalProfile
@Validated
@RestController
@RequestMapping(value = "${automl.service.base-path}")
public class ExecutionController {

    @Autowired
    private ExecutionService service;

    @PostMapping(value = "/models/{modelId}/execute", consumes = "application/json", produces = "application/json;charset=UTF-8")
    public ResponseEntity<ExecutionResponse> execute(
            @Pattern(regexp = "[a-z0-9._-]+")
            @PathVariable("modelId") String modelId,
            @Valid @RequestBody ExecutionRequest request) {

        // The pipeline's result string is stored as is in the response's result field.
        String responseJson = service.execute(modelId, request);

        ExecutionResponse response = new ExecutionResponse()
                .setResult(responseJson);

        return ResponseEntity.status(HttpStatus.OK).body(response);
    }
}
