/*
 * Reads the model description JSON once, when the bean starts, and turns its fully qualified class
 * name into a Class on demand. init runs loadDescription, which takes the file from the configured
 * directory or, when that property is empty, from two levels above the jar location classUtils
 * reports. The parsed ModelDescription is kept for the bean's lifetime. Each failure is logged and
 * surfaces as SdkException: a missing file, an unreadable or unparsable description, or an unknown
 * class.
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
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.annotation.PostConstruct;

import org.apache.commons.io.FileUtils;
import org.nd4j.linalg.io.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The service that provides the instance of {@link ModelDescription}
 */
@RestExecutionLocalProfile
@Component
public class ModelDescriptionService {
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private final static String MODEL_DESCRIPTION_FILE = "model.description";

    // The dir where the model description file is located
    @Value("${automl.model.description.parent-path}")
    private String modelDescriptionDir;

    @Autowired
    private ClassUtils classUtils;

    private ModelDescription modelDescription;

    @PostConstruct
    public void init() {
        modelDescription = loadDescription();
    }

    public Class getModelClass() {
        return loadClass(modelDescription.getFqn());
    }

    private ModelDescription loadDescription() {
        try {
            File descriptionFile;

            // An empty property value selects the file beside the running jar instead of a
            // configured directory.
            if (StringUtils.isEmpty(modelDescriptionDir)) {
                descriptionFile = jarDescriptionFile();
            } else {
                descriptionFile = Paths.get(modelDescriptionDir).resolve(MODEL_DESCRIPTION_FILE).toFile();
            }

            // The null check covers jarDescriptionFile; on both branches the file must exist
            // before it is read.
            if (descriptionFile == null || !descriptionFile.exists()) {
                throw new SdkException("Model description cannot be found");
            }
            return ModelDescription.buildModelDescriptionFromJson(FileUtils.readFileToString(descriptionFile, StandardCharsets.UTF_8));
        } catch (IOException e) {
            // Read and parse errors are logged and rethrown as the unchecked SdkException without
            // the original cause, so start-up fails with these messages.
            logger.error("Model description file doesn't exist");
            throw new SdkException("Model description file doesn't exist");
        } catch (ModelInfoException e) {
            logger.error("Model description cannot be parsed");
            throw new SdkException("Model description cannot be parsed");
        }
    }

    /**
     * Class.forName resolves through this class's own loader, so the model class must be on this
     * service's classpath.
     */
    private static Class loadClass(final String classFqn) {
        try {
            return Class.forName(classFqn);
        } catch (ClassNotFoundException e) {
            logger.error("Model class {} not found", classFqn);
            throw new SdkException("Model class not found for " + classFqn);
        }
    }

    private File findDescriptionFile() {
        File descriptionFile;

        if (StringUtils.isEmpty(modelDescriptionDir)) {
            descriptionFile = jarDescriptionFile();
        } else {
            descriptionFile = parentPathDescriptionFile();
        }

        if (descriptionFile == null || !descriptionFile.exists()) {
            throw new SdkException("Model description cannot be found");
        }
        return descriptionFile;
    }

    private File jarDescriptionFile() {
        try {
            Path jarPath = classUtils.getJarPath(getClass()).toPath();
            // Two getParent calls climb from the reported jar path, so for /app/lib/service.jar
            // the file looked for is /app/model.description.
            return jarPath.getParent().getParent().resolve(MODEL_DESCRIPTION_FILE).toFile();
        } catch (MalformedURLException | URISyntaxException e) {
            logger.error("Class location as file cannot be found for jar run from dir={}", FileSystems.getDefault().getPath("."));
            throw new SdkException("Class location as file cannot be found");
        }
    }

    private File parentPathDescriptionFile() {
        return Paths.get(modelDescriptionDir).resolve(MODEL_DESCRIPTION_FILE).toFile();
    }
}
