/*
 * Boots the whole Spring Boot application on a random port with the rest-execution-local profile
 * and the example model descriptions. The test then drives it over real HTTP through the injected
 * TestRestTemplate.
 */
package com.dorsadex.vds.local.service.endpoint.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorsadex.vds.VdsBootApplication;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.junit4.SpringRunner;

/**
 * A training request without fields is answered with an error, and the service stays up.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = VdsBootApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "automl.model.description.parent-path=examples/local-service")
@ActiveProfiles("rest-execution-local")
public class TrainingControllerTest {

    @Autowired
    private TestRestTemplate restTemplate;

    @Test
    public void trainingWithoutFieldsAnswersAnError() {
        // The body is a map holding only an id, so the JSON request has no fields at all. The
        // relative path resolves against the random port the template is bound to.
        ResponseEntity<String> response = restTemplate.postForEntity("/v1/trainings",
                Collections.singletonMap("id", "demo"), String.class);

        assertEquals(500, response.getStatusCodeValue());
        // The body doubles as the assertion message, so a failure shows what the server actually
        // answered.
        assertTrue(response.getBody(), response.getBody().contains("Fields should be specified for training"));
        // This is checked after the failing call, so a 200 here shows the earlier error left the
        // application serving.
        assertEquals(200, restTemplate.getForEntity("/v1/health", String.class).getStatusCodeValue());
    }
}
