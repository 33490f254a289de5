/*
 * Builds the hyperparameter search space from the components in the registry, as a multimap from
 * space name to dimensions. Explicit parameter-space components are read first, and their
 * dimensions are named and linked to registry components. Then, unless a fixed configuration is
 * applied, dimensions are added from registered HpoParameters components, or from the context's
 * default configuration when none are registered. Each adapter is finally expanded into its HPO
 * dimensions under the same key. One name validator and one name builder serve each instance, so
 * whatever they record carries over between calls on the same builder.
 */
package com.dorsadex.vds.nlp.model.configuration;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.dorsadex.nlp.uima.api.parameter.sweeping.Dimension;
import com.dorsadex.nlp.uima.api.parameter.sweeping.ParameterSpace;
import com.dorsadex.vds.nlp.model.configuration.component.DefaultComponent;
import com.dorsadex.vds.nlp.model.configuration.hpo.DataDimension;
import com.dorsadex.vds.nlp.model.configuration.hpo.DimensionAdapter;
import com.dorsadex.vds.nlp.model.configuration.hpo.DimensionNameBuilder;
import com.dorsadex.vds.nlp.model.configuration.hpo.DimensionNameValidator;
import com.dorsadex.vds.nlp.model.configuration.hpo.DimensionSpace;
import com.dorsadex.vds.nlp.model.configuration.hpo.HpoParameters;
import com.dorsadex.vds.sdk.api.hypermodel.Component;
import com.dorsadex.vds.sdk.api.hypermodel.ConfigurationContext;
import com.dorsadex.vds.sdk.api.nlp.configuration.IllegalConfigurationException;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParameterSpaceBuilder {

    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    private final ConfigurationContext context;
    private final DefaultComponentRegistry registry;

    /**
     * Created once per builder and shared by every naming step, so names marked as used in one
     * build stay marked for later builds on this instance.
     */
    private final DimensionNameValidator dimensionNameValidator;
    private DimensionNameBuilder dimensionNameBuilder;


    public ParameterSpaceBuilder(ConfigurationContext context, DefaultComponentRegistry registry) {
        this.context = context;
        this.registry = registry;
        this.dimensionNameValidator = new DimensionNameValidator();
        this.dimensionNameBuilder = new DimensionNameBuilder();
    }

    /**
     * Adapters are fully resolved before conversion, so a naming error from
     * processNewDimensionName is thrown before any ParameterSpace is created.
     */
    public ParameterSpace buildParameterSpace() {
        ListMultimap<String, DimensionAdapter> configurationDimensions = resolveParameterSpaces();
        ListMultimap<String, Dimension> configuredDimensions = convertDimensions(configurationDimensions);

        ParameterSpace parameterSpace = new ParameterSpace();
        parameterSpace.getDimensions().putAll(configuredDimensions);
        return parameterSpace;
    }

    public ListMultimap<String, DimensionAdapter> resolveParameterSpaces() {
        ListMultimap<String, DimensionAdapter> parameterSpace = processParameterSpace();
        // Explicit dimensions are kept as they are, and any other HPO parameters are appended
        // under their keys.
        ListMultimap<String, DimensionAdapter> otherParameters = processOtherHpoParameters(parameterSpace);

        // Returns a fresh copy, because processOtherHpoParameters may hand back its input instance
        // unchanged.
        return ArrayListMultimap.create(otherParameters);
    }

    private ListMultimap<String, Dimension> convertDimensions(ListMultimap<String, DimensionAdapter> dimensions) {
        ListMultimap<String, Dimension> configuredDimensions = ArrayListMultimap.create();

        // asMap groups adapters by key; for example, key "A" with two adapters yielding 2 and 3
        // HPO dimensions ends up with 5 dimensions under "A", in adapter order.
        dimensions.asMap().forEach((key, dimensionAdapters) -> {
            List<Dimension> hpoDimensions = new ArrayList<>();
            dimensionAdapters.forEach(d -> hpoDimensions.addAll(d.getHpoDimensions()));
            configuredDimensions.putAll(key, hpoDimensions);
        });
        return configuredDimensions;
    }


    private ListMultimap<String, DimensionAdapter> processParameterSpace() {
        ListMultimap<String, DimensionAdapter> parameterSpaceDimensions = ArrayListMultimap.create();

        // Each component returned here must be a DefaultComponent, or the cast below throws
        // ClassCastException.
        Collection<Component> components = registry.getComponents(com.dorsadex.vds.sdk.api.hpo.ParameterSpace.class);
        for (Component component : components) {
            Collection<Object> componentsData = ((DefaultComponent) component).getComponentDataAsCollection();
            for (Object componentDataObj : componentsData) {
                ListMultimap<String, DimensionAdapter> dimensionsOverComponents = iterateOverComponents(componentDataObj);
                parameterSpaceDimensions.putAll(dimensionsOverComponents);
            }
        }

        return parameterSpaceDimensions;
    }

    private ListMultimap<String, DimensionAdapter> processOtherHpoParameters(ListMultimap<String, DimensionAdapter> dimensions) {
        // With a fixed configuration only the explicit parameter spaces are searched, and no other
        // HPO parameters are added.
        if (registry.isFixedConfigApplied()) {
            return dimensions;
        }

        // Registered HpoParameters take the place of the defaults entirely, so the default
        // configuration is consulted only when none are registered.
        if (CollectionUtils.isNotEmpty(registry.getComponents(HpoParameters.class))) {
            return mergeWithHpoParameters(dimensions);
        }

        // This is the only place context is used: it selects the default configuration whose other
        // parameters extend the space.
        Map<String, DataDimension> defaultHpoParameters = DefaultConfigurationFactory.getInstance()
                .getDefaultConfiguration(context)
                .getOtherParameters(context).getDimensions();

        return mergeDimensions(dimensions, defaultHpoParameters);
    }

    private ListMultimap<String, DimensionAdapter> iterateOverComponents(Object componentDataObj) {
        ListMultimap<String, DimensionAdapter> dimensions = ArrayListMultimap.create();

        // Null data entries add nothing, and each non-null entry must be an SDK ParameterSpace for
        // the cast to succeed.
        if (componentDataObj != null) {
            com.dorsadex.vds.sdk.api.hpo.ParameterSpace parameterSpace =
                    (com.dorsadex.vds.sdk.api.hpo.ParameterSpace) componentDataObj;

            List<DimensionAdapter> resolvedDimension = configureDimensionDecorator(parameterSpace);

            String parameterSpaceName = parameterSpace.getName();
            // An unnamed space spreads its dimensions by the DimensionSpace of each dimension's
            // internal class, so two dimensions of one space can land under different keys; a
            // named space puts all of them under its name.
            if (parameterSpaceName == null) {
                for (DimensionAdapter dimension : resolvedDimension) {
                    DimensionSpace currentSpace = DimensionSpace.dimensionSpaceForClass(dimension.getInternalDimensionClass());
                    dimensions.put(currentSpace.getName(), dimension);
                }
            } else {
                dimensions.putAll(parameterSpaceName, resolvedDimension);
            }

        }

        return dimensions;
    }

    private ListMultimap<String, DimensionAdapter> mergeWithHpoParameters(ListMultimap<String, DimensionAdapter> dimensions) {
        ListMultimap<String, DimensionAdapter> resultDimensions = ArrayListMultimap.create(dimensions);

        Collection<Component> hpoComponents = registry.getComponents(HpoParameters.class);

        for (Component component : hpoComponents) {
            Collection<Object> componentDataAsCollection = ((DefaultComponent) component).getComponentDataAsCollection();
            for (Object componentDataObj : componentDataAsCollection) {
                if (componentDataObj != null) {
                    Map<String, DataDimension> extendedDimensions = ((HpoParameters) componentDataObj).getDimensions();
                    // Each HpoParameters object is merged into an empty multimap and then
                    // appended, so several components accumulate; a key given twice holds both
                    // adapters.
                    ListMultimap<String, DimensionAdapter> mergeDimensions = mergeDimensions(ArrayListMultimap.create(), extendedDimensions);
                    resultDimensions.putAll(mergeDimensions);
                }
            }
        }

        return resultDimensions;
    }

    private ListMultimap<String, DimensionAdapter> mergeDimensions(ListMultimap<String, DimensionAdapter> dimensions,
                                                                   Map<String, DataDimension> extendedDimensions) {
        ListMultimap<String, DimensionAdapter> mergedDimensions = ArrayListMultimap.create(dimensions);

        for (Map.Entry<String, DataDimension> entry : extendedDimensions.entrySet()) {
            DimensionAdapter dimension = new DimensionAdapter(entry.getValue());

            // Only unnamed dimensions are named here, so explicit names from these maps are
            // neither checked nor marked as used, unlike in configureDimensionDecorator.
            if (dimension.getName() == null) {
                processNewDimensionName(dimension);
            }

            // Entries are keyed by the map key, not by the dimension's own name.
            mergedDimensions.put(entry.getKey(), dimension);
        }

        return mergedDimensions;
    }

    private List<DimensionAdapter> configureDimensionDecorator(com.dorsadex.vds.sdk.api.hpo.ParameterSpace parameterSpace) {
        List<DimensionAdapter> defaultDimensions = new ArrayList<>();

        for (com.dorsadex.vds.sdk.api.hpo.Dimension baseDimension : parameterSpace.getDimensions()) {
            DimensionAdapter dimension = new DimensionAdapter(baseDimension);

            // Every dimension of an explicit space goes through naming, so one duplicate or
            // default-like name aborts the whole build with IllegalConfigurationException.
            processNewDimensionName(dimension);

            dimension.getData().forEach(data -> {
                // A component is looked up by id only when an id is given and no component is
                // attached yet, so existing links are never overwritten.
                if ((data.getComponentId() != null) && (data.getComponent() == null)) {
                    data.setComponent(registry.getComponent(data.getComponentId()));
                }
            });
            defaultDimensions.add(dimension);
        }
        return defaultDimensions;
    }

    /**
     * Gives unnamed dimensions a generated name, and otherwise rejects names that look like
     * defaults or are already used, then records the accepted name.
     */
    private void processNewDimensionName(DimensionAdapter dimension) {
        String dimensionName = dimension.getName();
        if (dimensionName == null) {
            // Generated names are not marked as used in the validator.
            dimensionName = dimensionNameBuilder.nextName();
            logger.trace("Dimension name is not provided: Used default '{}'.", dimensionName);
            dimension.setName(dimensionName);
        } else if (dimensionNameValidator.isLikeDefaultName(dimensionName)) {
            throw new IllegalConfigurationException(
                    String.format("Dimension name '%s' is invalid: '%s' is default patter and can't be used outside.",
                            dimensionName, "DIMENSION[0-9]+"));
        } else if (dimensionNameValidator.isUsed(dimensionName)) {
            throw new IllegalConfigurationException(
                    String.format("Dimension name '%s' is not unique.", dimensionName));
        } else {
            // The name is marked only after both checks pass, so its first use succeeds and any
            // later use on this builder throws.
            dimensionNameValidator.markNameAsUsed(dimensionName);
        }
    }



}
