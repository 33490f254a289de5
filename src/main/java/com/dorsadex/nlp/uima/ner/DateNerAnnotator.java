/*
 * Runs the natty date parser over each document's text on a background thread pool with a time
 * limit. Each parsed date group whose syntax tree shows an explicit date with a year becomes a
 * "date" NamedEntityMention. initialize builds the pool and process passes the text to parseDates,
 * which submits the parse through a Guava TimeLimiter on that pool; destroy shuts the pool down,
 * so process relies on initialize having run first. A parse that fails, is rejected by the pool or
 * exceeds the timeout gives no mentions for that document.
 */
package com.dorsadex.nlp.uima.ner;

import com.google.common.util.concurrent.SimpleTimeLimiter;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.common.util.concurrent.TimeLimiter;
import com.joestelmach.natty.DateGroup;
import com.joestelmach.natty.Parser;

import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.uima.UimaContext;
import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.fit.component.JCasAnnotator_ImplBase;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.ResourceInitializationException;
import org.cleartk.ne.type.NamedEntityMention;

/**
 * Finds entities of 'date' type and annotates them as {@link NamedEntityMention NamedEntityMentions}
 *
 * @deprecated This annotator is no longer supported
 */
@Deprecated
public class DateNerAnnotator
        extends JCasAnnotator_ImplBase {

    /**
     * Every mention this annotator creates gets this same score.
     */
    private static final Double HIGH_CONFIDENCE = 1.0;

    public static final String MENTION_TYPE = "date";
    /**
     * Shared by all parse calls of this instance.
     */
    private ExecutorService executor;

    public static final String PARAM_PARSE_TIMEOUT = "parseTimeout";
    /**
     * Milliseconds one document parse may run before parseDates gives up; 5000 when not
     * configured.
     */
    @ConfigurationParameter(
        name = PARAM_PARSE_TIMEOUT,
        mandatory = false,
        defaultValue = "5000"
    )
    private Long parseTimeout;

    @Override
    public void initialize(UimaContext context) throws ResourceInitializationException {
        super.initialize(context);

        // The pool keeps 2 core threads and grows to at most 10 only once 40 tasks are queued.
        // Extra threads end after 60 idle seconds. With the default rejection policy, a submission
        // made when all 10 threads are busy and the queue is full throws, and parseDates turns
        // that into an empty result.
        BlockingQueue<Runnable> executionQueue = new ArrayBlockingQueue<Runnable>(40);
        ThreadFactory daemonThreadFactory = new ThreadFactoryBuilder()
                .setNameFormat(DateNerAnnotator.class.getSimpleName() + "-thread-%d")
                .build();
        executor = new ThreadPoolExecutor(2, 10, 60, TimeUnit.SECONDS, executionQueue, daemonThreadFactory);
    }

    /**
     * Gets the DocumentAnnotatorDescriptor.
     *
     * @return The DocumentAnnotatorDescriptor.
     * @throws ResourceInitializationException the resource initialization exception
     */
    public static AnalysisEngineDescription getDescription() throws ResourceInitializationException {
        return AnalysisEngineFactory.createEngineDescription(DateNerAnnotator.class);
    }

    /**
     * Gets the DocumentAnnotatorDescriptor.
     * @param parseTimeout Max amount of time allowed for the parse operation, time is specified in milliseconds
     *
     * @return The DocumentAnnotatorDescriptor, configured with the given parse timeout.
     * @throws ResourceInitializationException the resource initialization exception
     */
    public static AnalysisEngineDescription getDescription(Long parseTimeout) throws ResourceInitializationException {
        // The null leaves the type system description unset, and only the timeout parameter is
        // overridden.
        return AnalysisEngineFactory.createEngineDescription(DateNerAnnotator.class, null,
                PARAM_PARSE_TIMEOUT, parseTimeout
        );
    }

    @Override
    public void process(JCas aJCas) throws AnalysisEngineProcessException {
        String documentText = aJCas.getDocumentText();

        List<DateGroup> dateGroups = parseDates(documentText);
        for (DateGroup dateGroup : dateGroups) {
            String syntaxTree = dateGroup.getSyntaxTree().toStringTree();
            // The whole syntax tree is searched as a string, so a group qualifies only when both
            // labels appear anywhere in it.
            if (syntaxTree.contains("EXPLICIT_DATE") && syntaxTree.contains("YEAR_OF")) {
                NamedEntityMention mention = new NamedEntityMention(aJCas);
                // The span covers the group's text: a group at position 10 with text "March 3,
                // 2015" (13 characters) spans 10 to 23.
                int begin = dateGroup.getAbsolutePosition();
                mention.setBegin(begin);
                mention.setEnd(begin + dateGroup.getText().length());
                mention.setMentionType(MENTION_TYPE);
                mention.setScore(HIGH_CONFIDENCE);
                mention.addToIndexes();
            }
        }

    }

    private List<DateGroup> parseDates(String documentText) {
        // A new parser fixed to the EST time zone is built for each call.
        Parser parser = new Parser(getEstTimeZone());
        TimeLimiter timeLimiter = SimpleTimeLimiter.create(executor);
        try {
            // Any exception, including a timeout or a rejected submission, yields an empty list,
            // so that document gets no date mentions.
            return timeLimiter.callWithTimeout(
                    () -> parse(parser, documentText),
                    parseTimeout, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            return Collections.emptyList();
        }
    }

    private static List<DateGroup> parse(Parser parser, String text) {
        return parser.parse(text);
    }

    private static TimeZone getEstTimeZone() {
        return TimeZone.getTimeZone("EST");
    }

    @Override
    public void destroy() {
        super.destroy();

        // shutdownNow interrupts parses still running, then waits up to 5 seconds; if that wait is
        // interrupted, the thread's interrupt flag is set again.
        executor.shutdownNow();
        try {
            executor.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
