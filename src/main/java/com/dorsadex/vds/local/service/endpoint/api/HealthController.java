/*
 * Serves a liveness check for the local REST mode under the configured base path.
 */
package com.dorsadex.vds.local.service.endpoint.api;

import com.dorsadex.vds.local.service.dto.HealthResponse;
import com.dorsadex.vds.local.service.enums.HealthStatus;
import com.dorsadex.vds.util.RestExecutionLocalProfile;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestExecutionLocalProfile
@RestController
@RequestMapping("${automl.service.base-path}")
public class HealthController {

    @GetMapping("/health")
    public HealthResponse health() {
        // Always OK, since no dependency is checked. Jackson renders it through getStatus as
        // {"status":"OK"}.
        return new HealthResponse(HealthStatus.OK);
    }
}
