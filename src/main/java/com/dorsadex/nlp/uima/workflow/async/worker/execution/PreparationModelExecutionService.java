/*
 * At startup, copies the model from the directory in automl.execution.sharedDir into this worker's
 * own copy directory from WorkerStorageService, so executions read the local copy.
 * getTargetModelDir returns that same absolute path, which the worker passes to executePipeline. A
 * failed copy throws SdkException out of the startup method.
 */
package com.dorsadex.nlp.uima.workflow.async.worker.execution;

import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.MethodHandles;

import javax.annotation.PostConstruct;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@Profile({"execute"})
public class PreparationModelExecutionService {
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    @Value("${automl.execution.sharedDir}")
    private String sharedModelDir;
    @Autowired
    private WorkerStorageService storageService;

    @PostConstruct
    public void initialize() {
        copyModel();
    }

    public String getTargetModelDir() {
        return storageService.getModelCopyDir();
    }

    private void copyModel() {
        String targetDir = getTargetModelDir();
        logger.info("Start copying model files for execution. Source: {}, Destination: {}", sharedModelDir, targetDir);
        try {
            // copyDirectory creates the destination if needed and merges into an existing one,
            // overwriting files of the same name and leaving other files in place.
            FileUtils.copyDirectory(new File(sharedModelDir), new File(targetDir));
        } catch (IOException e) {
            throw new SdkException("Downloading model files for execution failed!", e);
        }

        logger.info("Copying model files for execution completed");
    }

}
