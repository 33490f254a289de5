/*
 * Chooses, once at startup, the directory that holds this instance's model copy. With sandbox use
 * on (the default), it is a folder name, "model-copy" by default. Otherwise it must be the
 * explicit automl.execution.targetModelDir, and startup throws without it.
 */
package com.dorsadex.nlp.uima.workflow.async.worker.execution;

import java.lang.invoke.MethodHandles;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@Profile({"execute"})
public class WorkerStorageService {
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    @Value("${automl.execution.use.sandbox.folder:true}")
    private boolean useSandboxFolder;
    @Value("${automl.execution.sandbox.model.copy.folder:model-copy}")
    private String modelCopyFolderName;
    // With the property unset, the null default leaves the Optional empty.
    @Value("${automl.execution.targetModelDir:#{null}}")
    private Optional<String> parameterModelDir;

    /** Abstract path to directory specific to current microservice instance, where trained model will be located */
    private Path modelCopyDir;

    @PostConstruct
    void initialize() {
        if (useSandboxFolder) {
            modelCopyDir = Paths.get(modelCopyFolderName);
            logger.info("Using sandbox folder '{}'", modelCopyDir);
        } else {
            if (!parameterModelDir.isPresent()) {
                throw new IllegalArgumentException("Worker must use Mesos Sandbox or explicit directory for model copy");
            }

            modelCopyDir = Paths.get(parameterModelDir.get());
            logger.info("Using model folder from parameter '{}'", modelCopyDir);
        }
    }

    // A relative path is resolved against the process's working directory on each call; for
    // example "model-copy" with working directory "/app" gives "/app/model-copy".
    public String getModelCopyDir() {
        return this.modelCopyDir.toAbsolutePath().toString();
    }

}
