/*
 * Converts between JSON and lists of preprocessors. fromJson parses a list of
 * PreProcessorDescription with the shared Gson instance and creates each named class by
 * reflection. Classes whose description has parameters are initialized with them before being
 * added. toJson serializes descriptions back to JSON. Empty input gives an empty list from
 * fromJson and null from toJson.
 */
package com.dorsadex.nlp.uima.util;

import com.google.gson.reflect.TypeToken;
import com.dorsadex.nlp.uima.api.component.PreProcessorDescription;
import com.dorsadex.nlp.uima.api.preprocessor.IParameterizedPreprocessor;
import com.dorsadex.nlp.uima.api.preprocessor.IPreprocessor;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class PreProcessingUtils {
    /**
     * The TypeToken keeps the generic element type, so Gson builds PreProcessorDescription objects
     * instead of generic maps.
     */
    public static final Type TYPE_LIST_PRE_PROCESS_DESCRIPTION = new TypeToken<List<PreProcessorDescription>>() {
    }.getType();

    private PreProcessingUtils() {

    }

    public static List<IPreprocessor> fromJson(String json) throws Exception {
        List<IPreprocessor> preProcessors = new ArrayList<>();
        if (StringUtils.isNotEmpty(json)) {
            List<PreProcessorDescription> preprocessorsDescription = GsonUtils.GSON.fromJson(json, TYPE_LIST_PRE_PROCESS_DESCRIPTION);

            for (PreProcessorDescription desc : preprocessorsDescription) {
                String preProcessor = desc.getPreProcessorClassName();

                // if preprocessor does not need parameters than it just instantiate preprocessor class
                if (desc.getParams().isEmpty()) {
                    Class<?> preProcClas = Class.forName(preProcessor);
                    // The class needs an accessible no-argument constructor. Any exception the
                    // constructor throws, checked or not, propagates out of fromJson.
                    IPreprocessor preProc = (IPreprocessor) preProcClas.newInstance();
                    preProcessors.add(preProc);
                }
                else {
                    // if preprocessor requires parameters then it instantiates it and init it
                    Class<?> preProcClas = Class.forName(preProcessor);
                    // The class must implement both IParameterizedPreprocessor and IPreprocessor,
                    // because it is cast to each one; otherwise a ClassCastException is thrown.
                    // init runs before the instance joins the list.
                    IParameterizedPreprocessor preProc = (IParameterizedPreprocessor) preProcClas.newInstance();
                    preProc.init(desc.getParams());
                    preProcessors.add((IPreprocessor) preProc);
                }
            }
        }

        return preProcessors;
    }

    public static String toJson(List<PreProcessorDescription> preprocessorsDescription) {

        // A null or empty list yields null rather than a JSON empty array.
        String result = null;

        if (CollectionUtils.isNotEmpty(preprocessorsDescription)) {
            result = GsonUtils.GSON.toJson(preprocessorsDescription, TYPE_LIST_PRE_PROCESS_DESCRIPTION);
        }

        return result;
    }
}
