/*
 * A feature-extraction annotator whose extractors are deserialized from a configured folder rather
 * than built in code. initExtractors first runs the base class setup. It then parses the optional
 * JSON init settings into a string map, deserializes the stored objects and registers them.
 * addExtractor is overridden so that each extractor passed to it is initialized with those
 * settings before the base class keeps it. getFeatureExtractors is a separate static helper that
 * reads a list of extractors from a JSON reader.
 */
package com.dorsadex.nlp.uima.annotator;

import com.cedarsoftware.util.io.JsonReader;
import com.dorsadex.nlp.uima.util.ExtractorsUtil;
import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.nlp.fe.FeatureExtractorInitializationException;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.jcas.tcas.Annotation;
import org.apache.uima.resource.ResourceInitializationException;

public class DynamicFeatureExtractorAnnotator<SEARCH_T extends Annotation, FOCUS_T extends Annotation>
        extends BaseFeatureExtractionAnnotator<SEARCH_T, FOCUS_T> {
    public static final String PARAM_FEATURE_EXTRACTORS_FOLDER = "featureExtractorsFolder";

    private static final String PARAM_FE_INIT_PARAMS = "feInitParams";

    @ConfigurationParameter(
            name = PARAM_FEATURE_EXTRACTORS_FOLDER,
            description = "File with serialized feature extractors"
    )
    private File featureExtractorsFolder;

    @ConfigurationParameter(
            name = PARAM_FE_INIT_PARAMS,
            mandatory = false,
            description = "Language model folder used by language model extractors"
    )
    private String initParamsJson;

    /**
     * Empty by default, so extractors receive no settings when feInitParams is not configured.
     */
    private Map<String, String> initParams = Collections.emptyMap();

    @SuppressWarnings("unchecked")
    @Override
    protected void initExtractors() throws ResourceInitializationException {
        super.initExtractors();

        if (initParamsJson != null) {
            // The JSON must be an object with string values. For example, {"dir":"models"} becomes
            // a map with one entry.
            initParams = GsonUtils.GSON.fromJson(initParamsJson, GsonUtils.TYPE_MAP_STRING_STRING);
        }

        List<?> objects;
        try {
            objects = ExtractorsUtil.deserializeObjects(featureExtractorsFolder);
        } catch (IOException e) {
            throw new ResourceInitializationException(e);
        }

        // Each deserialized object is treated as either a collection of extractors or a single
        // extractor. A single object of any other type fails here with a ClassCastException.
        for (Object object : objects) {
            if (object instanceof Collection) {
                addExtractors((Collection<BaseFeatureExtractor<FOCUS_T>>) object);
            } else {
                addExtractor((BaseFeatureExtractor<FOCUS_T>) object);
            }
        }
    }

    @Override
    protected void addExtractor(BaseFeatureExtractor<FOCUS_T> extractor) {
        try {
            // The extractor is initialized before the base class registers it, so one that fails
            // init is never added. The checked exception is rethrown as IllegalArgumentException
            // because the overridden method declares none.
            extractor.init(initParams);
        } catch (FeatureExtractorInitializationException e) {
            throw new IllegalArgumentException(e);
        }
        super.addExtractor(extractor);
    }

    public static List<FeatureExtractor> getFeatureExtractors(JsonReader reader)
            throws ResourceInitializationException {
        try {
            // The cast does not check element types. A result that is not a List fails with a
            // ClassCastException, which is wrapped like any read error.
            return (List<FeatureExtractor>) reader.readObject();
        } catch (Exception e) {
            throw new ResourceInitializationException(e);
        }
    }

}
