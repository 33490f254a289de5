/*
 * Resolves the CustomPipeline annotation of a hypermodel, reached from a params map, a class name
 * or an instance, and derives the classpath resource paths of its pipeline package and
 * dependencies.
 */
package com.dorsadex.automl.search.custom;

import com.google.common.base.Preconditions;
import com.dorsadex.nlp.uima.workflow.model.Hypermodel;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.util.Map;

import org.springframework.util.StringUtils;

public final class CustomPipelineUtils {

    private static final String RESOURCE_PACKAGE_TEMPLATE = "/python/%s.pyz";
    private static final String RESOURCE_ADV_PACKAGE_TEMPLATE = "/python/%s-deps.zip";
    private static final String RESOURCE_DEPENDENCIES_TEMPLATE = "/python/%s-deps.tar";

    private CustomPipelineUtils() {
    }

    public static CustomPipeline getPipeline(Map<String, Object> params) {
        String hyperModelClass = (String) params.get("hyperModelClass");
        CustomPipeline customPipeline = getPipeline(hyperModelClass);
        // A hypermodel class without the annotation fails here with NullPointerException.
        Preconditions.checkNotNull(customPipeline, "CustomPipeline annotation was not found for hypermodel: %s", hyperModelClass);
        return customPipeline;
    }

    public static CustomPipeline getPipeline(String hyperModelClassName) {
        try {
            // Needs an accessible no-arg constructor; reflection failures are wrapped in
            // SdkException.
            Hypermodel hypermodel = (Hypermodel) Class.forName(hyperModelClassName).newInstance();
            return getPipeline(hypermodel);
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
            throw new SdkException("Failed to get custom pipeline.", e);
        }
    }

    public static CustomPipeline getPipeline(Hypermodel hypermodel) {
        // Returns null when the annotation is absent; since CustomPipeline is @Inherited, an
        // annotated superclass also counts.
        return hypermodel.getClass().getAnnotation(CustomPipeline.class);
    }

    public static String getPipelinePackageResource(CustomPipeline pipeline) {
        // With a non-empty entryPoint, resourceName "foo" gives "/python/foo-deps.zip"; otherwise
        // it gives "/python/foo.pyz".
        if (!StringUtils.isEmpty(pipeline.entryPoint())) {
            return String.format(RESOURCE_ADV_PACKAGE_TEMPLATE, pipeline.resourceName());
        }
        return String.format(RESOURCE_PACKAGE_TEMPLATE, pipeline.resourceName());
    }

    public static String getPipelineDependenciesResource(CustomPipeline pipeline) {
        // For resourceName "foo" this is "/python/foo-deps.tar", whatever the entryPoint.
        return String.format(RESOURCE_DEPENDENCIES_TEMPLATE, pipeline.resourceName());
    }

}
