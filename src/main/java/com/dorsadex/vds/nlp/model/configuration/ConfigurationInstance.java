/*
 * Turns one annotated configuration class, and the configuration classes it imports, into named
 * components in the ExecutionContext's registry. The constructor creates the class reflectively
 * and checks its annotations. buildConfiguration then runs the class's @PostConstruct methods,
 * registers its @Named methods as components and builds each imported class as a child instance.
 * With HPO enabled it next applies any matching fixed JSON configuration and generates a default
 * parameter space, and it finishes with the @PreDestroy methods. Children reach up through the
 * parent chain so that a same-named ancestor component replaces theirs, and all instances share
 * the one registry held by the context.
 */
package com.dorsadex.vds.nlp.model.configuration;

import com.google.common.collect.ImmutableSet;
import com.dorsadex.nlp.uima.api.component.PipelineStep;
import com.dorsadex.nlp.uima.util.JsonSerializationUtil;
import com.dorsadex.vds.nlp.model.configuration.component.ConfigurationComponent;
import com.dorsadex.vds.nlp.model.configuration.component.DefaultComponent;
import com.dorsadex.vds.nlp.model.configuration.filter.ImportFiltersContext;
import com.dorsadex.vds.sdk.api.hpo.Dimensions;
import com.dorsadex.vds.sdk.api.hpo.ParameterSpace;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Filter;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Import;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.ModelConfiguration;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Named;
import com.dorsadex.vds.sdk.api.nlp.annotator.Annotator;
import com.dorsadex.vds.sdk.api.nlp.configuration.IllegalConfigurationException;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance exists per configuration class in the import tree. The root instance has a null
 * parent, and each child links to the instance that imported it.
 */
public class ConfigurationInstance {
    /**
     * Filled with a component name, for example a fixed component name or a configuration class
     * name.
     */
    protected final static String DEFAULT_PARAMETER_SPACE_PATTERN_NAME = "ParameterSpace[%s]";
    /**
     * Filled with a key from the fixed JSON configuration.
     */
    protected final static String DEFAULT_FIXED_COMPONENT_PATTERN_NAME = "FixedComponent[%s]";
    /**
     * Prefix that selects file-system loading, as opposed to classpath loading, for a fixed
     * configuration.
     */
    private static final String FILE_SUFFIX = "file://";
    private static final String CLASSPATH_SUFFIX = "classpath://";
    /**
     * Separates namespace and name in a component name, as in "ns:fe".
     */
    private static final String NAMESPACE_DELIMITER = ":";
    private static final Logger logger = LoggerFactory.getLogger(ConfigurationInstance.class);

    /**
     * Component types that become dimensions of the generated default parameter space. Subtypes
     * count too, because the check uses isAssignableFrom.
     */
    private static final Set<Class<?>> INCLUDED_IN_HPO = ImmutableSet.of(FeatureExtractor.class, Annotator.class,
            PipelineStep.class);

    /**
     * Keeps insertion order, which is the order dimensions are added to the default parameter
     * space.
     */
    private Map<String, DefaultComponent> declaredComponents;
    /**
     * Set by the constructor and never null afterwards, so getComponentName can read its namespace
     * without a check.
     */
    private ModelConfiguration modelConfiguration = null;
    private Import imports = null;

    private Class<?> configurationClass;
    private Object configuration;
    private ConfigurationInstance parent;
    /**
     * Decides which component types this instance keeps. It is this class's own import filters
     * joined with those of every ancestor.
     */
    private ImportFiltersContext filterContext;
    /**
     * Names found in this instance's declaredComponents when a descendant looked them up as
     * overrides. They are left out of this instance's default parameter space.
     */
    private Set<String> overridenComponentNames;
    /**
     * Recomputed on each collectDeclaredComponents call and read by buildDefaultParameterSpace.
     */
    private boolean parameterSpaceExist;

    /**
     * validateAndInitConfiguration receives parent as an argument because the parent field is
     * assigned only after it returns.
     */
    public ConfigurationInstance(Class<?> configurationClass, ConfigurationInstance parent, ImportFiltersContext filterContext) {
        // ConfigurationInstance has to init first so that other methods can run on top of it.
        validateAndInitConfiguration(configurationClass, parent);
        this.configurationClass = configurationClass;
        this.parent = parent;
        this.declaredComponents = new LinkedHashMap<>();
        this.filterContext = filterContext;
        this.overridenComponentNames = new HashSet<>();
    }

    public ConfigurationInstance(Class<?> configurationClass) {
        this(configurationClass, null, new ImportFiltersContext());
    }

    /**
     * The order matters. Declared components must be collected before children are built, because
     * a child's getOverriddenComponent reads this instance's declaredComponents. The default
     * parameter space must come after the children, so that overridenComponentNames is complete
     * when it is built.
     */
    public void buildConfiguration(ExecutionContext context, boolean buildHpo) {
        executeConfigMethod(context, PostConstruct.class);
        collectDeclaredComponents(context);
        buildChildrenConfigurations(context, buildHpo);

        if (buildHpo) {
            collectComponentsFromImportConfigs(context);
            buildDefaultParameterSpace(context);
        }

        executeConfigMethod(context, PreDestroy.class);
    }

    public void buildConfiguration(ExecutionContext context) {
        buildConfiguration(context, true);
    }

    /**
     * Returns the component of that name from the nearest instance up the parent chain, or null
     * when no ancestor has it. A match that is a plain DefaultComponent, such as a generated
     * parameter space, throws instead.
     */
    public ConfigurationComponent getOverriddenComponent(String name) {
        DefaultComponent overriddenEntity = declaredComponents.get(name);
        if (overriddenEntity != null) {
            if (!(overriddenEntity instanceof ConfigurationComponent)) {
                throw new IllegalConfigurationException(String.format("Cannot override default component %s", name));
            }
            // Recorded on the instance that owns the component, not on the one asking.
            overridenComponentNames.add(name);
        } else if (parent != null) {
            overriddenEntity = parent.getOverriddenComponent(name);
        }
        return (ConfigurationComponent) overriddenEntity;
    }

    /**
     * Returns the live map, not a copy.
     */
    protected Map<String, DefaultComponent> getDeclaredComponents() {
        return declaredComponents;
    }

    /**
     * Only methods declared directly on the class run, not inherited ones. Their order is whatever
     * getDeclaredMethods returns, which Java does not specify.
     */
    private void executeConfigMethod(ExecutionContext context, Class<? extends Annotation> configAnnotation) {
        List<Method> methods = getDeclaredMethodsListWithAnnotation(configurationClass, configAnnotation);
        // Each method is passed to the context together with the configuration object created in
        // the constructor.
        methods.forEach(m -> context.executeConfigurationMethod(configuration, m));
    }

    @SuppressWarnings("unchecked")
    private boolean collectComponentsFromImportConfigs(ExecutionContext context) {
        // Returns true only when fixed components were handed to the registry. Without resources
        // nothing changes.
        if (imports == null || ArrayUtils.isEmpty(imports.resources())) {
            return false;
        }

        Map<String, Object> fixedConfiguration = null;
        for (Import.Resource fixedConfig : imports.resources()) {
            // Only the first resource whose condition expression matches is loaded. Later
            // resources are ignored, even if they would match too.
            if (context.checkExpression(fixedConfig.condition().expression())) {
                String fixedConfigurationPath = context.getPathToConfigurationFile(fixedConfig.value());
                fixedConfiguration = loadFixedConfiguration(fixedConfigurationPath);
                logger.info("Fixed configuration from path '{}'", fixedConfigurationPath);
                break;
            }
        }
        // When no condition matched, fixedConfiguration is still null and the registry is left
        // untouched.
        if (fixedConfiguration != null) {
            // registry.fixedComponents drops every parameter space, so the declared ones are
            // copied here to be put back.
            Map<String, DefaultComponent> fixedComponents = new HashMap<>();
            fixedComponents
                    .putAll(declaredComponents
                            .entrySet()
                            .stream()
                            .filter(e -> e.getValue().getType() == ParameterSpace.class)
                            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));
            // Entries with null values are skipped. Key "x" yields component "FixedComponent[x]"
            // and a one-dimension space "ParameterSpace[FixedComponent[x]]".
            fixedConfiguration.entrySet().stream().filter(entry -> entry.getValue() != null).forEach(fixedData -> {
                String componentName = String.format(DEFAULT_FIXED_COMPONENT_PATTERN_NAME, fixedData.getKey());
                DefaultComponent component = new DefaultComponent(componentName, fixedData.getValue());
                fixedComponents.put(componentName, component);

                // create fixed parameter space for fixed component
                ParameterSpace parameterSpace = new ParameterSpace.Builder(fixedData.getKey())
                        .add(Dimensions.required(component))
                        .build();
                String parameterSpaceComponentName = String.format(DEFAULT_PARAMETER_SPACE_PATTERN_NAME, component.getName());
                DefaultComponent parameterSpaceComponent = new DefaultComponent(
                        parameterSpaceComponentName,
                        parameterSpace);
                fixedComponents.put(parameterSpaceComponentName, parameterSpaceComponent);
            });

            // The registry first drops its tunable entries and then adds these, so same-named
            // entries are replaced.
            context.getRegistry().fixedComponents(fixedComponents);
            return true;
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> loadFixedConfiguration(String fixedConfigurationFile) {
        // A null path from the context throws before any stream is opened.
        if (fixedConfigurationFile == null) {
            throw new IllegalConfigurationException("Fixed configuration file is absent");
        }
        try (InputStream configurationFileStream = fixedConfigurationFile.startsWith(FILE_SUFFIX) ?
                getConfigFromFilePath(fixedConfigurationFile) : getConfigFromClasspath(fixedConfigurationFile)) {
            // The JSON top level is cast to a map. A non-object document fails the cast, and the
            // catch below wraps the error.
            return (Map<String, Object>) JsonSerializationUtil.readObject(configurationFileStream);
        } catch (Exception e) {
            throw new IllegalConfigurationException(String
                    .format("Cannot load fixed configuration for model from %s", fixedConfigurationFile), e);
        }
    }

    private InputStream getConfigFromFilePath(String path) throws IOException, URISyntaxException {
        return Files.newInputStream(Paths.get(new URI(path)));
    }

    private InputStream getConfigFromClasspath(String path) {
        String pathToConfigurationFile = path;
        if (pathToConfigurationFile.startsWith(CLASSPATH_SUFFIX)) {
            pathToConfigurationFile = pathToConfigurationFile.substring(CLASSPATH_SUFFIX.length());
        }
        // A leading "/" resolves from the classpath root. Without it, Class.getResourceAsStream
        // resolves the name relative to this class's package.
        return getClass().getResourceAsStream(pathToConfigurationFile);
    }

    /**
     * Names are namespaced first, and a repeated name within one class throws. A same-named
     * ancestor component of the same type replaces the one built here; a different type throws.
     * Components rejected by the filter are only logged. parameterSpaceExist covers kept
     * ParameterSpace components only.
     */
    private void collectDeclaredComponents(ExecutionContext context) {
        // collect all declared entities
        List<Method> declaredMethods = getDeclaredMethodsListWithAnnotation(configurationClass, Named.class);
        // Reset here so that a repeated build does not keep the result of an earlier one.
        parameterSpaceExist = false;
        for (Method method : declaredMethods) {
            String named = getComponentName(method.getAnnotation(Named.class).value());
            // The check sees only names already kept in this instance, so it compares namespaced
            // names.
            if (declaredComponents.containsKey(named)) {
                throw new IllegalConfigurationException(String
                        .format("Configuration %s contains more than one named entity with the same value: %s",
                                configurationClass, named));
            }
            ConfigurationComponent element = new ConfigurationComponent(named, method, context, configuration);

            // Check for overriding
            ConfigurationComponent overriddenElement = getOverriddenComponent(named);
            if (overriddenElement != null) {
                // Types are compared by identity, so an override returning a subtype or supertype
                // still throws.
                if (overriddenElement.getType() != element.getType()) {
                    throw new IllegalConfigurationException(String.format("Incompatible return types found in " +
                                    "configuration class %s for named entity %s: override type: %s, overridden type %s",
                            configurationClass, named, element.getType(), overriddenElement.getType()));
                }
                logger.info("Named entity {} was overridden in configuration {}.", named, configurationClass);
                // The ancestor's component object is kept under this name in both instances, and
                // the locally built one is dropped.
                element = overriddenElement;
            }

            // apply filters
            if (filterContext.isMatch(element.getType())) {
                declaredComponents.put(named, element);
                if (element.getType() == ParameterSpace.class) {
                    parameterSpaceExist = true;
                }
            } else {
                logger.info("Named element {} was excluded from configuration {} by filter.", named, configurationClass);
            }
        }

        // Only components that passed the filter are registered.
        context.getRegistry().addComponents(declaredComponents);
    }

    /**
     * Runs only when the class keeps no parameter space of its own and the filters allow
     * ParameterSpace. Every kept FeatureExtractor, Annotator or PipelineStep becomes a required
     * dimension, except names overridden for a descendant. The result is named
     * "ParameterSpace[<class name>]".
     */
    private void buildDefaultParameterSpace(ExecutionContext context) {
        // For example, a class that keeps a ParameterSpace component of its own gets no generated
        // space.
        if (!parameterSpaceExist && filterContext.isMatch(ParameterSpace.class)) {
            ParameterSpace.Builder builder = new ParameterSpace.Builder();

            // Dimensions follow the declaration order kept by the LinkedHashMap.
            declaredComponents.values().stream()
                    .filter(c -> includedInHpo(c) && !overridenComponentNames.contains(c.getName()))
                    .forEach(c -> builder.add(Dimensions.required(c)));

            // Uses the fully qualified class name, for example
            // "ParameterSpace[com.acme.MainConfig]".
            String componentName = String.format(DEFAULT_PARAMETER_SPACE_PATTERN_NAME, configurationClass.getName());
            DefaultComponent component = new DefaultComponent(componentName, builder.build(),
                    ParameterSpace.class);
            // Put into declaredComponents too, so the parent's duplicate check across sibling
            // imports also sees this generated name.
            declaredComponents.put(componentName, component);
            context.getRegistry().addComponents(Collections.singletonMap(componentName, component));
        }
    }

    private boolean includedInHpo(DefaultComponent component) {
        // A component whose type implements Annotator qualifies, even though Annotator itself is
        // not its exact type.
        return INCLUDED_IN_HPO.stream().anyMatch(includedType -> includedType.isAssignableFrom(component.getType()));
    }

    private void buildChildrenConfigurations(ExecutionContext context, boolean buildHpo) {
        if (imports == null) {
            return;
        }

        // recursively call build configuration on children
        Set<String> includedConfigurationElementNames = new HashSet<>();
        // Each child gets its own @Import filters joined with this instance's, so exclusions
        // accumulate down the tree. Names must be unique across sibling imports; a clash throws
        // after the later child is built.
        for (Import.Configuration anImport : imports.configurations()) {
            ImportFiltersContext expandedChildFilterContext = new ImportFiltersContext(anImport).join(filterContext);
            // Passing this as parent lets the child find overrides here and lets its validation
            // reject an import of this same class.
            ConfigurationInstance child = new ConfigurationInstance(anImport.value(), this, expandedChildFilterContext);
            // The child is fully built, including its own children and generated space, before its
            // names are compared.
            child.buildConfiguration(context, buildHpo);

            // collect duplicate named entities
            Set<String> childElementsNames = new HashSet<>(child.getDeclaredComponents().keySet());
            // For example, if the first child kept {a, b} and this one keeps {b, c}, the
            // intersection is {b} and the build throws.
            childElementsNames.retainAll(includedConfigurationElementNames);
            if (!childElementsNames.isEmpty()) {
                throw new IllegalConfigurationException(String
                        .format("Duplicate named entity %s in two included in configuration %s", childElementsNames, configurationClass));
            }

            includedConfigurationElementNames.addAll(child.getDeclaredComponents().keySet());
        }
    }

    /**
     * Names already containing ":" are kept as they are. Otherwise the class namespace is prefixed
     * when non-empty, e.g. namespace "ns" and name "fe" give "ns:fe".
     */
    private String getComponentName(String name) {
        // When the namespace is empty or null, or the name already contains ":", the name is
        // returned unchanged.
        if (!name.contains(NAMESPACE_DELIMITER) && !StringUtils.isEmpty(modelConfiguration.namespace())) {
            StringJoiner sj = new StringJoiner(NAMESPACE_DELIMITER);
            sj.add(modelConfiguration.namespace()).add(name);
            return sj.toString();
        }
        return name;
    }

    private List<Method> getDeclaredMethodsListWithAnnotation(Class<?> cls,
                                                              Class<? extends Annotation> annotationCls) {
        // getDeclaredMethods includes private methods but excludes inherited ones. Annotated
        // methods of a superclass are never found here.
        Method[] allMethods = cls.getDeclaredMethods();
        List<Method> annotatedMethods = Arrays.asList(allMethods);

        return annotatedMethods.stream().filter(m -> m.isAnnotationPresent(annotationCls))
                .collect(Collectors.toList());
    }

    private void validateAndInitConfiguration(Class<?> configurationClass, ConfigurationInstance parent) {
        // validate class has annotation
        try {
            // Requires an accessible no-argument constructor. An exception thrown inside that
            // constructor propagates from Class.newInstance without being wrapped here.
            this.configuration = configurationClass.newInstance();
        } catch (IllegalAccessException | InstantiationException e) {
            throw new IllegalConfigurationException(String.format("Cannot execute constructor of configuration class: %s",
                    configurationClass), e);
        }

        // Checked after instantiation, so the constructor of an unannotated class still runs
        // before this throws.
        modelConfiguration = configurationClass.getAnnotation(ModelConfiguration.class);
        if (modelConfiguration == null) {
            throw new IllegalConfigurationException(String
                    .format("Configuration class %s doesn't contains @ModelConfiguration annotation", configurationClass));
        }

        imports = configurationClass.getAnnotation(Import.class);

        // validate included config has no fixed entities and no recursive inclusion
        if (parent != null) {
            // Fixed resources are allowed only on the root, which makes
            // collectComponentsFromImportConfigs effective only there.
            if (imports != null && imports.resources().length > 0) {
                throw new IllegalConfigurationException(String
                        .format("Configuration %s contains FixedConfig and included into another configuration. " +
                                "Only main configuration can contains FixedConfigs.", configurationClass));
            }
            // Compares only with the direct parent's class, by identity.
            if (parent.getConfigurationClass() == configurationClass) {
                throw new IllegalConfigurationException(String
                        .format("Configuraton %s contains a child reference to itself.", configurationClass));
            }
        }

        // valid filters
        validateImportFilters(configurationClass);
    }

    private Class<?> getConfigurationClass() {
        return configurationClass;
    }

    /**
     * Resource conditions may not use types, and exclude filters of imported configurations may
     * not use expressions.
     */
    private void validateImportFilters(Class<?> configurationClass) {
        if (imports == null) {
            return;
        }

        // validate fixed filters for types
        Import.Resource[] fixedImports = imports.resources();
        for (Import.Resource anImport : fixedImports) {
            // A resource condition with any types declared throws, even if its expression is
            // empty.
            if (anImport.condition().type().length > 0) {
                throw new IllegalConfigurationException(String
                        .format("Fixed filters doesn't support types in '%s'", configurationClass));
            }
        }

        // validate configuration filters for expressions
        Import.Configuration[] configurationImports = imports.configurations();
        // A class that imports only resources needs no check of exclude filters.
        if (ArrayUtils.isEmpty(configurationImports)) {
            return;
        }
        for (Import.Configuration anImport : configurationImports) {
            Filter[] exclude = anImport.exclude();
            if (ArrayUtils.isEmpty(exclude)) {
                return;
            }
            for (Filter filter : exclude) {
                // An exclude filter on an imported configuration may select types only; a
                // non-empty expression throws.
                if (!StringUtils.isEmpty(filter.expression())) {
                    throw new IllegalConfigurationException(String
                            .format("Configuration filters doesn't support expression in '%s'", configurationClass));
                }
            }
        }
    }
}
