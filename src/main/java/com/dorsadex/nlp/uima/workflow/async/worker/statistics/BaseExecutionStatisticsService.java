/*
 * Computes statistics over a set of documents. calculate creates a Hypermodel by reflection from
 * the "hyperModelClass" request parameter and asks the subclass for a document iterator. It then
 * builds a composite of the model's statistics calculators, feeds each document through it, and
 * lets the subclass tidy the output directory. Calculators are initialized before any document is
 * read, calculate runs only once the iterator is exhausted, and cleanUpOutput runs last.
 * Subclasses supply the iterator and the cleanup, and may override getCalculatorParameters to pass
 * more context.
 */
package com.dorsadex.nlp.uima.workflow.async.worker.statistics;

import com.dorsadex.document.AutoMLDocument;
import com.dorsadex.nlp.uima.workflow.model.Hypermodel;
import com.dorsadex.vds.nlp.statistics.CompositeStatisticsCalculator;
import com.dorsadex.vds.nlp.uima.model.DocumentMode;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.statistics.StatisticsCalculator;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseExecutionStatisticsService {

    protected static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    public void calculate(StatisticsCalculationRequest request) throws Exception {
        String hyperModelClass = (String) request.getParameters().get("hyperModelClass");

        // Class.forName plus newInstance needs a loadable class with an accessible no-arg
        // constructor; a missing or bad class name throws here, before any document is read.
        Hypermodel model = (Hypermodel) Class.forName(hyperModelClass).newInstance();
        Iterator<Document> documentIterator = getDocumentIterator(request, model);

        // Only the class name is passed to getFixedConfigurationData here, whereas subclasses pass
        // the full request parameters when they build their parsers.
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("hyperModelClass", hyperModelClass);
        Map<String, Object> contextParameters = getCalculatorParameters(request);

        List<StatisticsCalculator> calculators = model.getFixedConfigurationData(parameters).getStatisticsCalculators();

        CompositeStatisticsCalculator compositeCalculator = new CompositeStatisticsCalculator(calculators);
        compositeCalculator.init(contextParameters);

        while (documentIterator.hasNext()) {
            // The cast assumes the subclass iterator yields AutoMLDocument instances; any other
            // Document type throws ClassCastException and ends the run.
            AutoMLDocument document = (AutoMLDocument) documentIterator.next();
            try {
                // Each document is switched to read-only with gold elements shown before the
                // calculators see it.
                document.setMode(new DocumentMode().readOnly(true).showGoldElements(true));
                compositeCalculator.process(document);
            } catch (SdkException e) {
                logger.error("Error calculating statistics for document {}.", document.getId(), e);
            }
        }
        compositeCalculator.calculate();
        cleanUpOutput(request);
    }

    protected abstract Iterator<Document> getDocumentIterator(StatisticsCalculationRequest request, Hypermodel model);

    protected abstract void cleanUpOutput(StatisticsCalculationRequest request) throws IOException;

    /**
     * The default context holds only "outputDir", set to the request's output path, which is the
     * directory the subclasses' cleanUpOutput later checks for result files.
     */
    protected Map<String, Object> getCalculatorParameters(StatisticsCalculationRequest request) {
        Map<String, Object> contextParameters = new HashMap<>();
        contextParameters.put("outputDir", request.getOutputPath());
        return contextParameters;
    }
}
