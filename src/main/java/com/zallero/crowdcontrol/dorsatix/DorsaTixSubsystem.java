/*
 * Registers the DorsaTix plugin classes and one processor used by this application, and points the
 * library's root class loader at the working directory and the jar files in it. Loading the class
 * builds the plugin list in stages: first a fixed list of plugin classes, then classes carrying
 * MachinePlugin or DeprecatedMachinePlugin found by scanning two package prefixes. The values of
 * the deprecated plugins' annotations are kept for lookup. initialize() then hands that shared
 * list, plus a small index of plugins that need a specific definition class, to
 * DefinitionResolver. It also binds a processor in ProcessorResolver and swaps the class loader,
 * and it skips all of this after one complete run.
 */
package com.zallero.crowdcontrol.dorsatix;

import com.zallero.crowdcontrol.dorsatix.plugin.DeprecatedMachinePlugin;
import com.zallero.crowdcontrol.dorsatix.plugin.MachinePlugin;
import com.zallero.crowdcontrol.dorsatix.plugin.cache.CachePlugin;
import com.zallero.crowdcontrol.dorsatix.plugin.captcha.CaptchaPlugin;
import com.zallero.crowdcontrol.dorsatix.plugin.convert.DateConverterPlugin;
import com.zallero.crowdcontrol.dorsatix.plugin.convert.JsonValuesConverterPlugin;
import com.zallero.crowdcontrol.dorsatix.plugin.convert.NumberConverterPlugin;
import com.zallero.crowdcontrol.dorsatix.plugin.convert.PercentConverterPlugin;
import com.zallero.crowdcontrol.dorsatix.plugin.convert.PriceConverterPlugin;
import com.zallero.crowdcontrol.dorsatix.plugin.csv.ExcelToCsvExtractorPlugin;
import com.zallero.crowdcontrol.dorsatix.plugin.database.CrowdControlDatabasePlugin;
import com.zallero.crowdcontrol.dorsatix.plugin.datastore.CommitTransactionPlugin;
import com.zallero.crowdcontrol.dorsatix.plugin.datastore.CreateDataStorePlugin;
import com.zallero.crowdcontrol.dorsatix.plugin.datastore.DataStoreConnectionPlugin;
import com.zallero.crowdcontrol.dorsatix.plugin.datastore.DataStorePlugin;
import com.zallero.crowdcontrol.dorsatix.plugin.datastore.DataStoreTransactionPlugin;
import com.zallero.crowdcontrol.dorsatix.plugin.datastore.InsertDataStorePlugin;
import com.zallero.crowdcontrol.dorsatix.plugin.date.DateFormatPlugin;
import com.zallero.crowdcontrol.dorsatix.plugin.encoder.UrlEncodePlugin;
import com.zallero.crowdcontrol.dorsatix.plugin.excel.ExcelToListPlugin;
import com.zallero.crowdcontrol.dorsatix.plugin.excel.ListToExcelPlugin;
import com.zallero.crowdcontrol.dorsatix.plugin.export.ExportPlugin;
import com.zallero.crowdcontrol.dorsatix.plugin.export.MultiColumnPlugin;
import com.zallero.crowdcontrol.dorsatix.plugin.export.PutToColumnGetterPlugin;
import com.zallero.crowdcontrol.dorsatix.plugin.export.PutToColumnMethodPlugin;
import com.zallero.crowdcontrol.dorsatix.plugin.export.PutToColumnPlugin;
import com.zallero.crowdcontrol.dorsatix.plugin.export.PutToPluginMethodChainPlugin;
import com.zallero.crowdcontrol.dorsatix.plugin.export.ReleasePlugin;
import com.zallero.crowdcontrol.dorsatix.plugin.export.SingleColumnPlugin;
import com.zallero.crowdcontrol.dorsatix.plugin.ftp.CrowdControlFtpListPlugin;
import com.zallero.crowdcontrol.dorsatix.plugin.ftp.CrowdControlFtpPlugin;
import com.zallero.crowdcontrol.dorsatix.plugin.httpextended.HttpExtendedPlugin;
import com.zallero.crowdcontrol.dorsatix.plugin.httpextended.HttpHeaderExtendedPlugin;
import com.zallero.crowdcontrol.dorsatix.plugin.httpextended.HttpParamExtendedPlugin;
import com.zallero.crowdcontrol.dorsatix.plugin.include.IncludeConfigPlugin;
import com.zallero.crowdcontrol.dorsatix.plugin.langextractor.LanguageExtractorPlugin;
import com.zallero.crowdcontrol.dorsatix.plugin.logger.LogEventPlugin;
import com.zallero.crowdcontrol.dorsatix.plugin.mail.MailCheckPlugin;
import com.zallero.crowdcontrol.dorsatix.plugin.mapping.ColumnMappingPlugin;
import com.zallero.crowdcontrol.dorsatix.plugin.pool.ObjectPoolPlugin;
import com.zallero.crowdcontrol.dorsatix.plugin.s3.S3CopyPlugin;
import com.zallero.crowdcontrol.dorsatix.plugin.s3.S3DeletePlugin;
import com.zallero.crowdcontrol.dorsatix.plugin.s3.S3GetPlugin;
import com.zallero.crowdcontrol.dorsatix.plugin.s3.S3ListPlugin;
import com.zallero.crowdcontrol.dorsatix.plugin.s3.S3Plugin;
import com.zallero.crowdcontrol.dorsatix.plugin.s3.S3PutPlugin;
import com.zallero.crowdcontrol.dorsatix.plugin.s3.S3PutPrivatePlugin;
import com.zallero.crowdcontrol.dorsatix.plugin.s3.S3PutPublicPlugin;
import com.zallero.crowdcontrol.dorsatix.plugin.selenium.RobotPlugin;
import com.zallero.crowdcontrol.dorsatix.plugin.selenium.SeleniumPlugin;
import com.zallero.crowdcontrol.dorsatix.plugin.task.TaskStartPlugin;
import com.zallero.crowdcontrol.dorsatix.plugin.text.SplitPlugin;
import com.zallero.crowdcontrol.dorsatix.plugin.text.StringSimilarityPlugin;
import com.zallero.crowdcontrol.dorsatix.plugin.text.TextExtractorPlugin;
import com.zallero.crowdcontrol.dorsatix.plugin.validation.ValidationPlugin;
import com.zallero.crowdcontrol.dorsatix.plugin.validation.url.UrlValidatorPlugin;
import com.zallero.crowdcontrol.dorsatix.plugin.xml.WebServiceXMLBuilder;
import com.zallero.crowdcontrol.dorsatix.plugin.zip.UnzipPlugin;
import com.zallero.crowdcontrol.dorsatix.processors.VarDefProcessorValidated;

import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.time.StopWatch;
import org.reflections.Reflections;
import org.reflections.scanners.Scanner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dorsatix.definition.DefinitionResolver;
import org.dorsatix.definition.IElementDef;
import org.dorsatix.definition.ObjectPoolDef;
import org.dorsatix.definition.VarDefDef;
import org.dorsatix.runtime.processors.ProcessorResolver;
import org.dorsatix.runtime.processors.DorsaTixPlugin;
import org.dorsatix.utils.ClassLoaderUtil;

public final class DorsaTixSubsystem {
    /**
     * Throws even when reached through reflection, so the class is only ever used through its
     * static members.
     */
    private DorsaTixSubsystem() {
        throw new IllegalStateException(
                "Utility class " + this.getClass().getCanonicalName() + " cannot have instances");
    }

    /**
     * Shared, growing list of plugin classes: it starts with these fixed entries, and the static
     * block below appends scanned classes to it. This works because static initializers run in
     * textual order and this field is assigned before that block. Nothing removes duplicates, so a
     * class listed here and also found by the scan appears twice.
     */
    private static List<Class<?>> PLUGINS = Stream.of(S3Plugin.class, ExportPlugin.class,
            SingleColumnPlugin.class, MultiColumnPlugin.class,
            PutToColumnGetterPlugin.class, PutToColumnMethodPlugin.class,
            PutToColumnPlugin.class, UrlValidatorPlugin.class, PutToPluginMethodChainPlugin.class,
            LanguageExtractorPlugin.class, MailCheckPlugin.class, TextExtractorPlugin.class,
            ExcelToCsvExtractorPlugin.class, UnzipPlugin.class,
            S3PutPublicPlugin.class, S3PutPrivatePlugin.class, S3ListPlugin.class,
            S3GetPlugin.class, S3DeletePlugin.class, S3CopyPlugin.class,
            S3PutPlugin.class, CrowdControlFtpPlugin.class, CrowdControlFtpListPlugin.class,
            UrlEncodePlugin.class, CrowdControlDatabasePlugin.class,
            ColumnMappingPlugin.class, DateFormatPlugin.class, DataStorePlugin.class,
            InsertDataStorePlugin.class, CreateDataStorePlugin.class,
            DataStoreConnectionPlugin.class, DataStoreTransactionPlugin.class,
            CommitTransactionPlugin.class, StringSimilarityPlugin.class,
            SplitPlugin.class, CachePlugin.class, DateConverterPlugin.class,
            PriceConverterPlugin.class, NumberConverterPlugin.class,
            PercentConverterPlugin.class, JsonValuesConverterPlugin.class, RobotPlugin.class,
            SeleniumPlugin.class, WebServiceXMLBuilder.class, IncludeConfigPlugin.class,
            TaskStartPlugin.class, ValidationPlugin.class, HttpExtendedPlugin.class,
            HttpHeaderExtendedPlugin.class, HttpParamExtendedPlugin.class, CaptchaPlugin.class,
            ExcelToListPlugin.class, ListToExcelPlugin.class,
            ReleasePlugin.class, LogEventPlugin.class).collect(Collectors.toList());

    /**
     * Values of the DeprecatedMachinePlugin annotations found by the scan. It is assigned as an
     * unmodifiable list during class initialization, so it is available before initialize() is
     * called.
     */
    private static List<String> deprecatedPlugins; // NOSONAR
    /**
     * Plugins that are registered together with an explicit definition class, through
     * registerPluginWithDefinition instead of registerPlugin.
     */
    private static Map<Class<? extends DorsaTixPlugin>, Class<? extends IElementDef>> CUSTOM_DEFINITION_PLUGINS = createCustomDefinitionPluginsIndex();
    private static final Logger logger = LoggerFactory.getLogger(DorsaTixSubsystem.class);
    /**
     * Set only at the end of initialize(), after every step has returned. If a step throws, it
     * stays false and the next call repeats the whole sequence.
     */
    private static boolean initialized = false; // NOSONAR

    static {
        // Machine plugins are appended before deprecated ones, so the list order is fixed entries,
        // then MachinePlugin types, then DeprecatedMachinePlugin types.
        findMachinePlugins();
        findDeprecatedPlugins();
    }

    /**
     * Can be called repeatedly; after the first complete run it returns without doing anything.
     */
    public static void initialize() {
        if (!initialized) {
            StopWatch sw = StopWatch.createStarted();

            // Plugins are registered before the processor and before the class loader is replaced.
            // The StopWatch measures all three steps for the debug log.
            registerDorsaTixPlugins(PLUGINS, CUSTOM_DEFINITION_PLUGINS.entrySet());
            registerDorsaTixProcessors();
            defineRootLoader();

            logger.debug("DorsaTix sub-system was initialized in {}", sw);

            initialized = true;
        }
    }

    /**
     * Merging both prefixes' results into one set means a class found under both is added once.
     * The merged set is not checked against the fixed entries already in PLUGINS.
     */
    private static void findMachinePlugins() {
        Set<Class<?>> annotated = findPlugins(
                MachinePlugin.class, "com.zallero.crowdcontrol.dorsatix.plugin");
        annotated.addAll(findPlugins(MachinePlugin.class, "com.dorsadex.dorsatix.plugin"));
        PLUGINS.addAll(annotated);
    }

    /**
     * Deprecated plugins are still appended to PLUGINS, so initialize() registers them like any
     * other plugin. Their annotation values are also collected for getDeprecatedPlugins().
     */
    private static void findDeprecatedPlugins() {
        Set<Class<?>> deprecatedPluginsClasses = findPlugins(
                DeprecatedMachinePlugin.class, "com.zallero.crowdcontrol.dorsatix.plugin");
        deprecatedPluginsClasses
                .addAll(findPlugins(DeprecatedMachinePlugin.class, "com.dorsadex.dorsatix.plugin"));
        PLUGINS.addAll(deprecatedPluginsClasses);
        initializeDeprecatedPluginsList(deprecatedPluginsClasses);
    }

    private static void initializeDeprecatedPluginsList(Set<Class<?>> pluginsClasses) {
        // Reads each class's DeprecatedMachinePlugin value. The resulting order follows the set's
        // iteration order, which is not specified.
        List<String> deprecatedPluginsNames = pluginsClasses.stream()
                .map(clazz -> clazz.getAnnotation(DeprecatedMachinePlugin.class))
                .map(DeprecatedMachinePlugin::value)
                .collect(Collectors.toList());
        deprecatedPlugins = Collections.unmodifiableList(deprecatedPluginsNames);
    }

    public static List<String> getDeprecatedPlugins() {
        return deprecatedPlugins;
    }

    /**
     * Returns the types that the Reflections library reports for the annotation under the given
     * package prefix, which also covers its sub-packages.
     */
    private static Set<Class<?>> findPlugins(Class<? extends Annotation> annotation, String packageToScan) {
        Reflections reflections = new Reflections(packageToScan, new Scanner[0]);
        return reflections.getTypesAnnotatedWith(annotation);
    }

    /**
     * Holds a single entry: ObjectPoolPlugin with ObjectPoolDef as its definition class.
     */
    private static Map<Class<? extends DorsaTixPlugin>, Class<? extends IElementDef>> createCustomDefinitionPluginsIndex() {
        Map<Class<? extends DorsaTixPlugin>, Class<? extends IElementDef>> res = new HashMap<>();

        res.put(ObjectPoolPlugin.class, ObjectPoolDef.class);

        return res;
    }

    private static void registerDorsaTixPlugins(List<Class<?>> plugins,
                                                  Set<Map.Entry<Class<? extends DorsaTixPlugin>, Class<? extends IElementDef>>> customPlugins) {
        // The sequential stream checks and registers one class at a time. A duplicate later in the
        // list is therefore checked again after its first copy has been registered.
        plugins.stream()
                .filter(pluginClass -> !DefinitionResolver.isPluginRegistered(pluginClass))
                .forEach(DefinitionResolver::registerPlugin);

        // Runs after the plain list. A custom plugin that isPluginRegistered already reports, for
        // example because the scan found it, is skipped here and is not bound to its definition
        // class.
        customPlugins.stream()
                .filter(entry -> !DefinitionResolver.isPluginRegistered(entry.getKey()))
                .forEach(entry ->
                        DefinitionResolver.registerPluginWithDefinition(entry.getKey(), entry.getValue())
                );
    }

    private static void registerDorsaTixProcessors() {
        ProcessorResolver.registerProcessor(VarDefDef.class, VarDefProcessorValidated.class);
    }

    /**
     * Builds a URLClassLoader over the working directory and every jar directly inside it, then
     * stores it in ClassLoaderUtil's private static rootClassLoader field. Example: a working
     * directory /opt/app holding x.jar and a lib folder gives the URLs file:/opt/app/ and
     * jar:file:/opt/app/x.jar!/. Jars inside lib are not added.
     */
    private static void defineRootLoader() {
        final List<URL> urls = new ArrayList<>();
        // An empty path resolves against the JVM's working directory.
        final String rootDirPath = new java.io.File("").getAbsolutePath();

        try {
            urls.add(new java.io.File("").toURI().toURL());
        } catch (MalformedURLException e) {
            // A malformed URL is logged and skipped, so the loader is still built from the URLs
            // that succeeded.
            logger.error("Cannot define root loader", e);
        }

        // listFiles returns null when the path is not a directory or cannot be read; then only the
        // directory URL is used.
        final File[] entries = new File(rootDirPath).listFiles();
        if (entries != null) {
            for (File entry : entries) {
                if (entry != null && !entry.isDirectory() && isJar(entry)) {
                    try {
                        String jarAbsolutePath = entry.getAbsolutePath();
                        // The jar: scheme with a trailing !/ addresses the root of the archive.
                        urls.add(new URL("jar:" + new File(jarAbsolutePath).toURI().toURL() + "!/"));
                    } catch (MalformedURLException e) {
                        logger.error("Cannot define root loader", e);
                    }
                }
            }
        }

        // Copies the list into the array that the URLClassLoader constructor takes.
        URL[] urlsArray = new URL[urls.size()];
        for (int i = 0; i < urls.size(); i++) {
            urlsArray[i] = urls.get(i);
        }

        // replace web-harvest's private root class loader via reflection
        try {
            // The parent is ClassLoaderUtil's own loader, and URLClassLoader asks its parent
            // first. Classes the library can already see are therefore loaded from there before
            // these URLs are searched.
            URLClassLoader rootClassLoader = new URLClassLoader(urlsArray, org.dorsatix.utils.ClassLoaderUtil.class.getClassLoader());
            Field field = org.dorsatix.utils.ClassLoaderUtil.class.getDeclaredField("rootClassLoader");
            field.setAccessible(true);
            // The null target works because the field is static. If the field is absent or cannot
            // be set, initialize() fails with IllegalStateException and initialized stays false.
            field.set(null, rootClassLoader);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot access the field. Probably web-harvest was updated but workaround not removed.", e);
        }
    }

    private static boolean isJar(File file) {
        // Matches the extension case-insensitively, so Lib.JAR counts. The file's contents are not
        // checked.
        return file.getName().toLowerCase().endsWith(".jar");
    }
}
