/*
 * Delegates each CAS to a processor object loaded at run time from Groovy sources. initialize
 * builds a GroovyClassLoader over the configured classpath entries, loads the named class and
 * creates it through its no-argument constructor. process then hands each JCas to that instance,
 * and destroy closes the loader. initialize must complete before process runs, since the processor
 * field is set only there.
 */
package com.dorsadex.nlp.uima.annotator.groovy;

import groovy.lang.GroovyClassLoader;

import java.io.File;
import java.io.IOException;

import org.apache.uima.UimaContext;
import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.fit.component.JCasAnnotator_ImplBase;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.ResourceInitializationException;

public class GroovyAnnotator extends JCasAnnotator_ImplBase {
    private static final String PARAM_GROOVY_CLASSPATH = "groovyClassPath";
    private static final String PARAM_PROCESSOR_CLASS = "groovyProcessorClass";
    @ConfigurationParameter(name = PARAM_GROOVY_CLASSPATH, description = "path to groovy scripts, additional resources etc", mandatory = true)
    private static String[] classPaths;
    @ConfigurationParameter(name = PARAM_PROCESSOR_CLASS, description = "processor class FQN", mandatory = true)
    private static String processorClass;
    private IGroovyProcessor processor;
    private GroovyClassLoader gcl;

    public static AnalysisEngineDescription getDescription(String[] classPaths, String processorClass)
            throws ResourceInitializationException {
        return AnalysisEngineFactory.createEngineDescription(
                GroovyAnnotator.class,
                PARAM_GROOVY_CLASSPATH, classPaths,
                PARAM_PROCESSOR_CLASS, processorClass
        );
    }

    @Override
    public void initialize(final UimaContext context) throws ResourceInitializationException {
        super.initialize(context);
        try {
            this.gcl = new GroovyClassLoader();
            // Each entry is made absolute against the working directory before it is added, so
            // relative entries depend on where the JVM was started.
            for (String classPath : classPaths) {
                gcl.addClasspath(new File(classPath).getAbsolutePath());
            }
            // A missing class, a class without an accessible no-argument constructor, or one not
            // implementing IGroovyProcessor all end up as the ResourceInitializationException
            // below.
            this.processor = (IGroovyProcessor) gcl.loadClass(processorClass).newInstance();
        } catch (Exception e) {
            throw new ResourceInitializationException(e);
        }
    }

    @Override
    public void destroy() {
        // gcl is still null if initialize never reached its first assignment, so there is then
        // nothing to close.
        if (gcl != null) {
            try {
                gcl.close();
            } catch (IOException e) {
                getLogger().error("Error during closing GroovyClassLoader", e);
            }
        }
    }

    @Override
    public void process(final JCas cas) throws AnalysisEngineProcessException {
        try {
            // Checked and unchecked failures from the script alike are rethrown as
            // AnalysisEngineProcessException.
            processor.process(cas);
        } catch (Exception e) {
            throw new AnalysisEngineProcessException(e);
        }
    }
}
