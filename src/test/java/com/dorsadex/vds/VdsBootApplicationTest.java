/*
 * Boots the whole application on a random port with the local REST execution profile and the
 * example model description path, then calls the health endpoint through the autowired
 * TestRestTemplate, which resolves relative urls against that port.
 */
package com.dorsadex.vds;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.junit4.SpringRunner;

/**
 * The local REST service (profile rest-execution-local) comes up with the example model.description
 * and answers the health check.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = VdsBootApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "automl.model.description.parent-path=examples/local-service")
@ActiveProfiles("rest-execution-local")
public class VdsBootApplicationTest {

    @Autowired
    private TestRestTemplate restTemplate;

    @Test
    public void healthAnswersOk() {
        ResponseEntity<String> response = restTemplate.getForEntity("/v1/health", String.class);

        assertEquals(200, response.getStatusCodeValue());
        // The body is compared as an exact string, so any extra field, different key order or
        // added whitespace in the JSON fails the test.
        assertEquals("{\"status\":\"OK\"}", response.getBody());
    }
}
