/*
 * Finds the model.description file, parses it into a ModelDescription and serves the model's fully
 * qualified class name from it. The file lives under the directory given by
 * automl.model.description.parent-path, or two levels above the jar holding this class when that
 * setting is empty. With a configured directory the description is loaded once at startup;
 * otherwise the first getModelClassName call loads it and keeps it in the field. Every failure to
 * find, read or parse the file surfaces as an SdkException.
 */
package com.dorsadex.vds.local.service.service;

import com.dorsadex.vds.local.service.dto.ModelDescription;
import com.dorsadex.vds.local.service.exception.ModelInfoException;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.util.ClassUtils;
import com.dorsadex.vds.util.RestExecutionLocalProfile;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Paths;

import javax.annotation.PostConstruct;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@RestExecutionLocalProfile
@Component
public class ModelDescriptionService {

    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    private static final String MODEL_DESCRIPTION_FILE = "model.description";
    @Value("${automl.model.description.parent-path}")
    private String modelDescriptionDir;
    @Autowired
    private ClassUtils classUtils;
    private ModelDescription modelDescription;

    @PostConstruct
    public void init() {
        // An exception here fails bean creation, so a bad configured directory stops startup. A
        // whitespace-only value skips this step but still counts as configured in
        // findModelDescriptionFile, which tests with isEmpty.
        if (StringUtils.isNotBlank(modelDescriptionDir)) {
            modelDescription = readModelDescription();
        }
    }

    public String getModelClassName() {
        if (modelDescription == null) {
            modelDescription = readModelDescription();
        }
        return modelDescription.getFqn();
    }

    private ModelDescription readModelDescription() {
        try {
            File modelDescriptionFile = findModelDescriptionFile();
            String modelDescriptionJson = FileUtils.readFileToString(modelDescriptionFile, StandardCharsets.UTF_8);
            return ModelDescription.buildModelDescriptionFromJson(modelDescriptionJson);
        } catch (IOException e) {
            logger.error("Model description file doesn't exist");
            throw new SdkException("Model description file doesn't exist");
        } catch (ModelInfoException e) {
            logger.error("Model description cannot be parsed");
            throw new SdkException("Model description cannot be parsed");
        }
    }

    private File findModelDescriptionFile() {
        File modelDescriptionFile;
        if (!StringUtils.isEmpty(modelDescriptionDir)) {
            modelDescriptionFile = findConfiguredModelDescriptionFile();
        } else {
            modelDescriptionFile = findJarModelDescriptionFile();
        }
        // Neither lookup checks that the file exists, so a missing file is rejected here rather
        // than by the read.
        if (modelDescriptionFile != null && modelDescriptionFile.exists()) {
            return modelDescriptionFile;
        }

        throw new SdkException("Model description cannot be found");
    }

    private File findJarModelDescriptionFile() {
        try {
            // For a jar path of /app/lib/vds.jar, the first getParent gives /app/lib and the
            // second gives /app, so the result is /app/model.description.
            return classUtils.getJarPath(this.getClass()).toPath().getParent().getParent().resolve(MODEL_DESCRIPTION_FILE)
                    .toFile();
        } catch (MalformedURLException | URISyntaxException e) {
            logger.error("Class location as file cannot be found for jar run from dir={}",
                         FileSystems.getDefault().getPath("."));
            throw new SdkException("Class location as file cannot be found");
        }
    }

    private File findConfiguredModelDescriptionFile() {
        return Paths.get(modelDescriptionDir).resolve(MODEL_DESCRIPTION_FILE).toFile();
    }
}
