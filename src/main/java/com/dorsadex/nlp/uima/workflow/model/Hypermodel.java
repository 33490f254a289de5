/*
 * Abstract base whose constructor reads metadata annotations from every class in the concrete
 * subclass's superclass chain, root first, so an annotation on a subclass replaces the value an
 * ancestor set. The constructor's steps run in a fixed order: scan the annotations, resolve the
 * version placeholder and the core version, validate, then collect capabilities and group
 * mappings. A configurations provider is built lazily and cached. It comes either from the
 * configuration class through a ConfigurationBuilder or from a reflectively instantiated provider
 * class. The description map and toString expose the scanned metadata.
 */
package com.dorsadex.nlp.uima.workflow.model;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableMap;
import com.dorsadex.ml.Version;
import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.nlp.uima.workflow.model.grouping.Grouping;
import com.dorsadex.spa.core.workflow.composer.WorkflowComposer;
import com.dorsadex.spa.core.workflow.task.Task;
import com.dorsadex.spa.workflow.GenerateWorkflowTask;
import com.dorsadex.vds.nlp.model.configuration.ConfigurationBuilder;
import com.dorsadex.vds.nlp.model.configuration.ConfigurationData;
import com.dorsadex.vds.nlp.model.configuration.ConfigurationProviderDecorator;
import com.dorsadex.vds.nlp.model.configuration.DefaultConfigurationContext;
import com.dorsadex.vds.nlp.model.description.ConfigurationProvider;
import com.dorsadex.vds.nlp.model.description.SensitivityExperimentsBuildTask;
import com.dorsadex.vds.nlp.model.description.SensitivityStatisticsBuildTask;
import com.dorsadex.vds.nlp.model.description.WorkflowBuildTask;
import com.dorsadex.vds.nlp.uima.util.FieldInfoJsonUtils;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.hypermodel.ModelType;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.GroupMapping;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.HypermodelConfiguration;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.ModelDescription;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.TrainingSetRequirements;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections4.IteratorUtils;
import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default generation task for every hypermodel; because Hypermodel is always in the scanned chain,
 * workflowGenerationTask is never null, and a subclass annotation replaces it.
 */
@WorkflowBuildTask(GenerateWorkflowTask.class)
public abstract class Hypermodel {

    private static final Logger logger = LoggerFactory.getLogger(Hypermodel.class);

    /**
     * Fallback when the core version lookup fails, so the non-empty check in validateModelConfig
     * still passes.
     */
    public static final String DEFAULT_CORE_VERSION = "UNDEFINED";

    /**
     * A new instance is created for each class in the chain that carries the composer annotation;
     * the last one scanned wins.
     */
    private WorkflowComposer workflowComposer;
    /**
     * Validation requires this or configurationClass to be set. getConfigurationsProvider prefers
     * configurationClass, while the description map, toString and capability collection prefer
     * this class.
     */
    private Class<? extends IConfigurationsProvider> configurationsProviderClass;
    /**
     * Cached after the first getConfigurationsProvider call; parameters passed to later calls are
     * ignored.
     */
    private IConfigurationsProvider configurationsProvider;
    private Class<? extends Task> workflowGenerationTask;

    private Class<? extends Task> sensitivityExperimentsGenerationTask;

    private Class<? extends Task> sensitivityStatisticsCalculationTask;

    private Class<?> configurationClass;

    private String code;
    private String title;
    private String description;
    private String version;
    private ModelType type;

    /**
     * Defaults used unless a TrainingSetRequirements annotation supplies minDocs >= 0 or deltaDocs
     * > 0.
     */
    private int minDocs = 100;
    private int deltaDocs = 10;
    private String coreVersion;

    /**
     * Filled once in the constructor; the getters return these live lists.
     */
    private List<Capability> capabilities = new ArrayList<>();
    private List<Grouping> groups = new ArrayList<>();

    /**
     * Order matters: the '$' version placeholder is resolved before validation checks it, and
     * buildCapabilities calls workflowComposer.getClass(), which is safe only after validation has
     * ensured the composer is set.
     */
    public Hypermodel() {
        List<Class<?>> classReverseHierarchy = getClassReverseHierarchy();
        for (Class<?> clz : classReverseHierarchy) {
            scanMetadataFromClass(clz);
        }
        this.version = resolveVersion(version);
        this.coreVersion = readCoreVersion();

        validateModelConfig();
        buildCapabilities(classReverseHierarchy);
        buildGroupingMapping(classReverseHierarchy);
    }

    public WorkflowComposer getWorkflowComposer() {
        return workflowComposer;
    }

    /**
     * Synchronized so concurrent first calls build only one provider. The parameters are copied,
     * so adding hyperModelClass never touches the caller's map. An explicit hyperModelClass entry
     * is kept; only a missing or null one is filled with this subclass's name.
     */
    public synchronized IConfigurationsProvider getConfigurationsProvider(Map<String, Object> parameters) throws Exception {
        if (configurationsProvider == null) {
            if (configurationClass != null) {
                Map<String, Object> localParameters = new HashMap<>(parameters);
                if (localParameters.get("hyperModelClass") == null) {
                    localParameters.put("hyperModelClass", getClass().getName());
                }
                FieldInfo fieldInfo = getFieldInfoOrDefault(localParameters);
                DefaultConfigurationContext configurationContext = new DefaultConfigurationContext(fieldInfo, localParameters);
                configurationsProvider = new ConfigurationProviderDecorator(getConfigurationBuilder().buildConfiguration(configurationContext));
            } else {
                configurationsProvider = newInstance(configurationsProviderClass);
            }
        }
        return configurationsProvider;
    }

    /**
     * Unlike getConfigurationsProvider, nothing is cached and the caller's map is written to
     * directly, so it must be mutable. Returns null when only a provider class was configured.
     */
    public synchronized ConfigurationData getFixedConfigurationData(Map<String, Object> parameters) {
        ConfigurationBuilder builder = getConfigurationBuilder();
        if (builder == null)
            return null;
        if (parameters.get("hyperModelClass") == null)
            parameters.put("hyperModelClass", getClass().getName());
        FieldInfo fieldInfo = getFieldInfoOrDefault(parameters);
        DefaultConfigurationContext configurationContext = new DefaultConfigurationContext(fieldInfo, parameters);
        return builder.buildFixedConfiguration(configurationContext);
    }

    public String getCode() {
        return code;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getVersion() {
        return version;
    }

    public String getCoreVersion() {
        return coreVersion;
    }

    public ModelType getType() {
        return type;
    }

    public int getMinDocs() {
        return minDocs;
    }

    public int getDeltaDocs() {
        return deltaDocs;
    }

    public List<Capability> getCapabilities() {
        return capabilities;
    }

    public Class<? extends Task> getWorkflowGenerationTask() {
        return workflowGenerationTask;
    }

    /**
     * Returns the first grouping, in root-first scan order, whose model equals the argument; model
     * must be non-null because equals is called on it.
     */
    public Optional<Grouping> getGroupingMapping(String model) {
        return groups.stream()
                .filter(g -> model.equals(g.getModel()))
                .findFirst();
    }

    public List<Grouping> getGroupingMapping() {
        return groups;
    }

    /**
     * A fresh builder on each call; null signals that configuration comes from a provider class
     * instead.
     */
    protected ConfigurationBuilder getConfigurationBuilder() {
        if (configurationClass != null) {
            return new ConfigurationBuilder(configurationClass);
        }
        return null;
    }

    /**
     * Capabilities are gathered from the class chain, the composer's class, the provider class (or
     * the configuration class if no provider class is set) and GlobalCapabilites. Duplicates are
     * removed and the result is sorted by name. For example, SPRING_BOOT on both a subclass and
     * the composer appears only once.
     */
    private void buildCapabilities(List<Class<?>> classReverseHierarchy) {
        List<Class<?>> capabilitiesSources = new ArrayList<>(classReverseHierarchy);
        // This has no null check: it relies on validation having ensured at least one of the
        // provider class or configuration class is set.
        capabilitiesSources.addAll(Arrays.asList(workflowComposer.getClass(), configurationsProviderClass == null ? configurationClass : configurationsProviderClass, GlobalCapabilites.class));
        capabilities.addAll(capabilitiesSources.stream()
                .map(cls -> cls.getAnnotation(Capabilities.class))
                .filter(Objects::nonNull)
                .flatMap(ann -> Arrays.stream(ann.value()))
                .distinct()
                .sorted(Comparator.comparing(Capability::toString))
                .collect(Collectors.toList()));
    }

    /**
     * Only the class chain is scanned here; each GroupMapping entry becomes a Grouping, and
     * distinct relies on Grouping's equals to drop repeats.
     */
    private void buildGroupingMapping(List<Class<?>> classReverseHierarchy) {
        List<Class<?>> groupMappingSources = new ArrayList<>(classReverseHierarchy);
        groups.addAll(groupMappingSources.stream()
                .map(cls -> cls.getAnnotation(GroupMapping.class))
                .filter(Objects::nonNull)
                .flatMap(ann -> Arrays.stream(ann.groups()))
                .map(ann -> new Grouping(ann.model(), ann.hypermodel()))
                .distinct()
                .collect(Collectors.toList()));
    }

    /**
     * ImmutableMap rejects null values, so the two optional sensitivity task names default to an
     * empty string, while the other entries rely on validation or the base-class annotation being
     * non-null. The deltaDocs value is stored under the key "minDelta".
     */
    public Map<String, Object> getModelDescriptionAsMap() {
        String sensitivityExperimentsGenerationTaskClassName = "";
        String sensitivityStatisticsCalculationTaskClassName = "";
        if (Objects.nonNull(this.getSensitivityExperimentsGenerationTask()))
            sensitivityExperimentsGenerationTaskClassName = this.getSensitivityExperimentsGenerationTask().getName();
        if (Objects.nonNull(this.getSensitivityStatisticsCalculationTask()))
            sensitivityStatisticsCalculationTaskClassName = this.getSensitivityStatisticsCalculationTask().getName();
        return ImmutableMap.<String, Object>builder()
                .put("coreVersion", coreVersion)
                .put("code", code)
                .put("fqn", getClass().getName())
                .put("title", title)
                .put("version", version)
                .put("type", type)
                .put("description", description)
                .put("minDocs", minDocs)
                .put("minDelta", deltaDocs)
                .put("capabilities", capabilities)
                .put("composerClass", getWorkflowComposer().getClass().getName())
                .put("workflowGenerationTask", getWorkflowGenerationTask().getName())
                .put("sensitivityExperimentsGenerationTask", sensitivityExperimentsGenerationTaskClassName)
                .put("sensitivityStatisticsCalculationTask", sensitivityStatisticsCalculationTaskClassName)
                .put("configClass", configurationsProviderClass == null ? configurationClass.getName() : configurationsProviderClass.getName())
                .build();
    }

    public boolean isEnsembleHypermodel() {
        return capabilities.contains(Capability.ENSEMBLE);
    }

    public boolean isGroupingHypermodel() {
        return capabilities.contains(Capability.GROUPING);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("fqn", getClass().getName())
                .add("code", code)
                .add("version", version)
                .add("type", type)
                .add("title", title)
                .add("description", description)
                .add("workflowComposer", workflowComposer.getClass().getName())
                .add("configurationsProvider", configurationsProviderClass == null ? configurationClass.getName() : configurationsProviderClass.getName())
                .add("minDocs", minDocs)
                .add("minDelta", deltaDocs)
                .add("capabilities", capabilities)
                .toString();
    }

    /**
     * Any exception from scanning, including reflective failures while instantiating the composer,
     * is rethrown as an SdkException that names the class being scanned.
     */
    private void scanMetadataFromClass(Class<?> clz) {
        try {
            scanModelConfigurationAnnotations(clz);
            scanModelDescription(clz);
            scanTrainingSetRequirements(clz);
            scanHypermodelConfig(clz);
        } catch (Exception e) {
            throw new SdkException("Unable to scan metadata from class " + clz, e);
        }
    }

    /**
     * Out-of-range values are ignored: a negative minDocs or a deltaDocs of zero or less keeps the
     * inherited or default value.
     */
    private void scanTrainingSetRequirements(Class<?> clz) {
        TrainingSetRequirements tsReqAnn = clz.getAnnotation(TrainingSetRequirements.class);
        if (tsReqAnn != null) {
            if (tsReqAnn.minDocs() >= 0) {
                minDocs = tsReqAnn.minDocs();
            }
            if (tsReqAnn.deltaDocs() > 0) {
                deltaDocs = tsReqAnn.deltaDocs();
            }
        }
    }

    /**
     * Blank strings do not override values inherited from an ancestor, but type is overwritten
     * whenever the annotation is present.
     */
    private void scanModelDescription(Class<?> clz) {
        ModelDescription modelDescription = clz.getAnnotation(ModelDescription.class);
        if (modelDescription != null) {
            if (StringUtils.isNotBlank(modelDescription.code())) {
                code = modelDescription.code();
            }
            if (StringUtils.isNotBlank(modelDescription.title())) {
                title = modelDescription.title();
            }
            if (StringUtils.isNotBlank(modelDescription.description())) {
                description = modelDescription.description();
            }
            if (StringUtils.isNotBlank(modelDescription.version())) {
                version = modelDescription.version();
            }
            type = modelDescription.type();
        }
    }

    /**
     * Only a value starting with '$' counts as a placeholder. It is replaced by the project
     * version with SNAPSHOT turned into develop, so 1.2.0-SNAPSHOT becomes 1.2.0-develop. If the
     * lookup fails, the placeholder text is kept as the version.
     */
    private String resolveVersion(String versionPlaceholder) {
        String resolvedVersion = versionPlaceholder;
        if (resolvedVersion.startsWith("$")) {
            resolvedVersion = resolveProjectVersion();
            if (resolvedVersion == null) {
                resolvedVersion = versionPlaceholder;
            }
        }
        return resolvedVersion;
    }

    private String readCoreVersion() {
        String result = resolveCoreVersion();
        if (result == null) {
            result = DEFAULT_CORE_VERSION;
        }
        return result;
    }

    /**
     * Failures are logged and turned into null, so the caller can fall back.
     */
    private String resolveProjectVersion() {
        try {
            return Version.getProjectVersion().replace("SNAPSHOT", "develop");
        } catch (Exception e) {
            logger.warn("Can't read project version.", e);
            return null;
        }
    }

    private String resolveCoreVersion() {
        try {
            return Version.getCoreVersion().replace("SNAPSHOT", "develop");
        } catch (Exception e) {
            logger.warn("Can't read project version.", e);
            return null;
        }
    }

    /**
     * The composer annotation is written fully qualified because the simple name WorkflowComposer
     * already refers to the imported composer type.
     */
    private void scanModelConfigurationAnnotations(Class<?> clz) throws ReflectiveOperationException {
        com.dorsadex.vds.nlp.model.description.WorkflowComposer wcAnnotation = clz.getAnnotation(com.dorsadex.vds.nlp.model.description.WorkflowComposer.class);
        if (wcAnnotation != null) {
            workflowComposer = newInstance(wcAnnotation.value());
        }
        ConfigurationProvider configAnnotation = clz.getAnnotation(ConfigurationProvider.class);
        if (configAnnotation != null) {
            configurationsProviderClass = configAnnotation.value();
        }

        WorkflowBuildTask workflowTask = clz.getAnnotation(WorkflowBuildTask.class);
        if (workflowTask != null) {
            workflowGenerationTask = workflowTask.value();
        }

        SensitivityExperimentsBuildTask sensitivityExperimentsTask = clz.getAnnotation(SensitivityExperimentsBuildTask.class);
        if (sensitivityExperimentsTask != null) {
            sensitivityExperimentsGenerationTask = sensitivityExperimentsTask.value();
        }

        SensitivityStatisticsBuildTask sensitivityStatisticsTask = clz.getAnnotation(SensitivityStatisticsBuildTask.class);
        if (sensitivityStatisticsTask != null) {
            sensitivityStatisticsCalculationTask = sensitivityStatisticsTask.value();
        }
    }

    private void scanHypermodelConfig(Class<?> clz) {
        HypermodelConfiguration modelConfigAnnotation = clz.getAnnotation(HypermodelConfiguration.class);
        if (modelConfigAnnotation != null) {
            configurationClass = modelConfigAnnotation.value();
        }
    }

    /**
     * ClassUtils.hierarchy lists the class and then its superclasses, excluding interfaces by
     * default. Reversing it gives the root first, e.g. [Object, Hypermodel, MyModel], so later
     * scans override earlier ones.
     */
    private List<Class<?>> getClassReverseHierarchy() {
        List<Class<?>> classes = IteratorUtils.toList(ClassUtils.hierarchy(getClass()).iterator());
        Collections.reverse(classes);
        return classes;
    }

    /**
     * Validate throws NullPointerException or IllegalArgumentException. Because this runs in the
     * constructor, a misconfigured subclass cannot be instantiated.
     */
    private void validateModelConfig() {
        Validate.notNull(workflowComposer, "workflowComposer is not set");
        Validate.isTrue(configurationsProviderClass != null || configurationClass != null, "configurationProvider or hypermodelConfiguration is not set");
        Validate.notEmpty(code, "Model code is not set");
        Validate.notEmpty(title, "Model title is not set");
        Validate.notEmpty(description, "Model description is not set");
        Validate.notEmpty(version, "Model version is not set");
        Validate.notNull(type, "Hypermodel type is not set");
        Validate.isTrue(minDocs >= 0, "minDocs must be greater or equal to 0");
        Validate.isTrue(deltaDocs > 0, "deltaDocs must be greater than 0");
        Validate.notEmpty(coreVersion, "Core version is not defined");
    }

    /**
     * The class needs a no-argument constructor; setAccessible lets a private one be used.
     */
    private <T> T newInstance(Class<T> cls) throws ReflectiveOperationException {
        Constructor<? extends T> ctor = cls.getDeclaredConstructor();
        ctor.setAccessible(true);
        return ctor.newInstance();
    }

    /**
     * Precedence is the single fieldInfo JSON, then the first element of the fields JSON list,
     * then the default field info. Both parameter values are cast to String, and an empty fields
     * list falls through to the default.
     */
    private FieldInfo getFieldInfoOrDefault(Map<String, Object> parameters) {
        Object fieldInfoJson = parameters.get("fieldInfo");
        if (fieldInfoJson != null) {
            return FieldInfoJsonUtils.fromJsonToFieldInfo((String) fieldInfoJson);
        } else {
            Object fieldsInfoJson = parameters.get("fields");
            if (fieldsInfoJson != null) {
                List<FieldInfo> fields = FieldInfoJsonUtils.fromJson((String) fieldsInfoJson);
                if (CollectionUtils.isNotEmpty(fields)) {
                    return fields.get(0);
                }
            }
        }
        return (FieldInfo) GsonUtils.GSON.fromJson(FieldInfoJsonUtils.DEFAULT_FIELD_INFO_JSON, FieldInfoJsonUtils.FIELD_TYPE);
    }

    public Class<? extends Task> getSensitivityExperimentsGenerationTask() {
        return sensitivityExperimentsGenerationTask;
    }

    public void setSensitivityExperimentsGenerationTask(Class<? extends Task> sensitivityExperimentsGenerationTask) {
        this.sensitivityExperimentsGenerationTask = sensitivityExperimentsGenerationTask;
    }

    public Class<? extends Task> getSensitivityStatisticsCalculationTask() {
        return sensitivityStatisticsCalculationTask;
    }

    public void setSensitivityStatisticsCalculationTask(Class<? extends Task> sensitivityStatisticsCalculationTask) {
        this.sensitivityStatisticsCalculationTask = sensitivityStatisticsCalculationTask;
    }
}
