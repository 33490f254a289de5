/*
 * Static helpers that map dotted descriptor names to XML file paths, derive reader and engine
 * names for workflows and pipelines, load an engine descriptor with ${...} placeholders filled in,
 * and feed applicable steps into an aggregate. createPipeline chains getPathToDescriptor and
 * createEngineDescriptionWithPreprocess, passing the directory as workingDir so a descriptor can
 * refer to it as ${workingDir}, the form expr builds. addOverrides changes the given aggregate
 * description in place; the class holds no state.
 */
package com.dorsadex.nlp.uima.pipeline.util;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableMap;
import com.dorsadex.nlp.uima.api.component.PipelineStep;
import com.dorsadex.nlp.uima.api.component.PipelineType;
import com.dorsadex.nlp.uima.pipeline.workflow.CustomWorkflowPipeline;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.text.StrSubstitutor;
import org.apache.uima.analysis_engine.AnalysisEngine;
import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.fit.factory.AggregateBuilder;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.fit.factory.ResourceCreationSpecifierFactory;
import org.apache.uima.resource.ResourceInitializationException;
import org.apache.uima.resource.ResourceSpecifier;
import org.apache.uima.resource.metadata.ConfigurationParameter;
import org.apache.uima.resource.metadata.impl.ConfigurationParameter_impl;
import org.apache.uima.util.XMLInputSource;
import org.springframework.beans.BeanUtils;

public class PipelineUtils {

    /**
     * Turns a dotted name into nested folders under dir, so "a.b.C" in "out" gives
     * "out/a/b/C.xml", and creates "out/a/b" as a side effect so the caller can write the file
     * there.
     */
    public static String getPathToXmlDescriptor(String name, String dir) {
        String xmlFileName = dir  + "/" + name.replace(".", "/") + ".xml";
        File f = new File(xmlFileName);
        f.getParentFile().mkdirs();
        return xmlFileName;
    }

    /**
     * Each delegate that is itself an AnalysisEngineDescription has each of its declared
     * parameters copied into the aggregate as delegate___param, overriding delegate/param. Setting
     * "tok___model" on the aggregate therefore reaches parameter "model" of delegate "tok".
     * Delegates given as other specifier types are skipped.
     */
    public static void addOverrides(AnalysisEngineDescription description) throws Exception {
        for (Map.Entry<String, ResourceSpecifier> entry : description.getDelegateAnalysisEngineSpecifiers().entrySet()) {
            String aeName = entry.getKey();
            if (entry.getValue() instanceof AnalysisEngineDescription) {
                AnalysisEngineDescription descriptor = (AnalysisEngineDescription) entry.getValue();
                for (ConfigurationParameter parameter : descriptor.getMetaData().getConfigurationParameterDeclarations().getConfigurationParameters()) {
                    ConfigurationParameter newParam = new ConfigurationParameter_impl();
                    // Copying first keeps the original's other bean properties, such as its type;
                    // the next three lines then replace name, overrides and mandatory.
                    BeanUtils.copyProperties(parameter, newParam); // copy original properties
                    newParam.setName(aeName + "___" + parameter.getName());
                    newParam.setOverrides(new String[]{aeName + "/" + parameter.getName()});
                    // Optional, so leaving the new aggregate parameter unset is not an error.
                    newParam.setMandatory(false);
                    description.getMetaData().getConfigurationParameterDeclarations().addConfigurationParameter(newParam);
                }
            }
        }

    }

    /**
     * Unlike getPathToXmlDescriptor, no separator is added, so dir must already end in "/": "out/"
     * and "a.b" give "out/a/b.xml". No folders are created.
     */
    public static String convertToXmlFilePath(String dir, String descriptorName) {
        return dir + descriptorName.replace(".", "/") + ".xml";
    }

    /**
     * "x" gives "x.workflow-CR"; the dot means getPathToXmlDescriptor later maps it to
     * "x/workflow-CR.xml".
     */
    public static String getCrForWorkflow(String workflowName) {
        return workflowName + ".workflow-CR";
    }

    public static String getAeForWorkflow(String workflowName) {
        return workflowName + ".workflow-AE";
    }

    /**
     * Each run of characters other than letters, digits, underscore and dot becomes one
     * underscore, so "my pipe-1.v2" becomes "my_pipe_1.v2".
     */
    public static String fixPipelineName(String name) {
        return name.replaceAll("[^\\w\\.]+", "_");
    }

    public static String getCrForPipeline(String pipelineName) {
        return pipelineName + ".pipeline-CR";
    }

    public static String getAeForPipeline(String pipelineName) {
        return pipelineName + ".pipeline-AE";
    }

    /**
     * pipelineDir is expected without a trailing slash; the added "/" makes both the descriptor
     * path and the workingDir value end in a separator. The descriptor is read from
     * pipelineDir/pipeline-AE.xml and instantiated.
     */
    public static AnalysisEngine createPipeline(String pipelineDir) throws Exception {
        String pipelineDirPath = pipelineDir + "/";
        AnalysisEngineDescription description = createEngineDescriptionWithPreprocess(getPathToDescriptor(pipelineDirPath),
                ImmutableMap.of("workingDir", pipelineDirPath));
        return AnalysisEngineFactory.createEngine(description);
    }

    /**
     * Appends "pipeline-AE" without ".xml", which createEngineDescriptionWithPreprocess adds. A
     * leading "C:\" drive is cut, so "C:\p\" becomes "\p\pipeline-AE" and then "/p/pipeline-AE".
     */
    public static String getPathToDescriptor(String pipelineDir) {
        String path = pipelineDir + "pipeline-AE";
        if (path.startsWith("C:\\")) {
            path = path.replaceFirst("C:", "");
        }
        return path.replace('\\', '/');
    }

    /**
     * Reads descPath + ".xml" as UTF-8 and replaces ${key} with values from params; unknown keys
     * stay as written. The result is parsed with the file's folder as base, so relative imports
     * still resolve against the real location. additionalParams go to uimaFIT as name/value
     * parameter settings. The cast throws ClassCastException if the file describes another kind of
     * resource.
     */
    public static AnalysisEngineDescription createEngineDescriptionWithPreprocess(String descPath, Map<String, String> params, Object... additionalParams)
            throws Exception {
        File xmlFile = new File(descPath + ".xml");
        String xmlContent = FileUtils.readFileToString(xmlFile, StandardCharsets.UTF_8);

        StrSubstitutor sub = new StrSubstitutor(params);
        String modifiedXmlContent = sub.replace(xmlContent);

        XMLInputSource xmlInputSource = new XMLInputSource(new ByteArrayInputStream(modifiedXmlContent.getBytes(Charsets.UTF_8)), xmlFile.getParentFile());
        return (AnalysisEngineDescription) ResourceCreationSpecifierFactory.createResourceCreationSpecifier(xmlInputSource, additionalParams);
    }

    /**
     * Passes an empty map, so steps build their descriptions without extra parameters.
     */
    public static void addPipelineSteps(AggregateBuilder pipeline, List<PipelineStep> steps, PipelineType type) throws ResourceInitializationException {
        addPipelineSteps(pipeline, steps, Collections.<String, Object>emptyMap(), type);
    }

    /**
     * Adds only steps whose isApplicable(type) is true, in list order, under the step's own name.
     */
    public static void addPipelineSteps(AggregateBuilder pipeline, List<PipelineStep> steps, Map<String, Object> params, PipelineType type) throws ResourceInitializationException {
        for (PipelineStep step : steps) {
            if (step.isApplicable(type)) {
                pipeline.add(step.getName(), step.getDescription(params));
            }
        }
    }

    /**
     * The same filtering as the AggregateBuilder overloads, but adds through addComponent.
     */
    public static void addPipelineSteps(CustomWorkflowPipeline pipeline, List<PipelineStep> steps, PipelineType type) throws ResourceInitializationException {
        addPipelineSteps(pipeline, steps, Collections.<String, Object>emptyMap(), type);
    }

    public static void addPipelineSteps(CustomWorkflowPipeline pipeline, List<PipelineStep> steps, Map<String, Object> params, PipelineType type) throws ResourceInitializationException {
        for (PipelineStep step : steps) {
            if (step.isApplicable(type)) {
                pipeline.addComponent(step.getName(), step.getDescription(params));
            }
        }
    }

    /**
     * Builds the placeholder that createEngineDescriptionWithPreprocess replaces: "workingDir"
     * gives "${workingDir}".
     */
    public static String expr(String parameterName) {
        return new StringBuilder().append("${").append(parameterName).append("}").toString();
    }
}
