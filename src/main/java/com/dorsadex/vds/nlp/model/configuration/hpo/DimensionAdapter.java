/*
 * Turns an SDK dimension into the search dimensions used for parameter sweeping. The constructor
 * reduces each entry to a DimensionData that holds a component id, a component or a plain value,
 * and callers may later attach components to id entries through setComponent. getHpoDimensions
 * then resolves the values, asking components for their data, and wraps them according to the
 * dimension type. The result is cached, so changes made after that first call are not seen.
 */
package com.dorsadex.vds.nlp.model.configuration.hpo;

import com.dorsadex.nlp.uima.api.parameter.sweeping.Dimension;
import com.dorsadex.nlp.uima.api.parameter.sweeping.Dimensions;
import com.dorsadex.vds.nlp.model.configuration.component.DefaultComponent;
import com.dorsadex.vds.sdk.api.nlp.configuration.IllegalConfigurationException;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DimensionAdapter {

    private static final Logger logger = LoggerFactory.getLogger(DimensionAdapter.class);

    private List<DimensionData> data;
    private List<Dimension> hpoDimensions;
    private com.dorsadex.vds.sdk.api.hpo.Dimension.Type dimensionType;
    private String name;

    public DimensionAdapter(com.dorsadex.vds.sdk.api.hpo.Dimension dimension) {
        this.dimensionType = dimension.getType();
        this.data = dimension.getComponents().stream()
                .map(DimensionAdapter::convertToDimensionData)
                .collect(Collectors.toList());
        this.name = dimension.getName();

        // For a DataDimension, its literal values replace the entries converted from getComponents
        // above.
        if (dimension instanceof DataDimension) {
            this.data = ((DataDimension) dimension).getData().stream()
                    .map(DimensionAdapter::convertToDimensionData)
                    .collect(Collectors.toList());
        }
    }

    /**
     * Has no effect on dimensions already built by getHpoDimensions.
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public com.dorsadex.vds.sdk.api.hpo.Dimension.Type getType() {
        return dimensionType;
    }

    /**
     * Returns the field itself, so callers reach the same DimensionData entries and can attach
     * components to them.
     */
    public List<DimensionData> getData() {
        return data;
    }

    /**
     * Returns the java class shared by all {@link #data} entries, or {@code null} when the {@link #data} is empty
     * or has no typed entries. Throws if the entries have different types.
     */
    public Class<?> getInternalDimensionClass() {
        Class<?> type = null;
        for (DimensionData dimensionData : data) {
            Class<?> dataType = null;
            if (dimensionData.getComponent() != null) {
                DefaultComponent component = dimensionData.getComponent();
                dataType = component.getType();
            } else if (dimensionData.getObjectData() != null) {
                dataType = dimensionData.getObjectData().getClass();
            }

            // Entries that yield no class, such as unresolved component ids, are passed over until
            // a first class is found. After that, a null class or any different class, even a
            // subclass, throws, because classes are compared by identity. For example, Integer
            // then Integer gives Integer, while Integer then Long throws.
            if (type != null) {
                if (type != dataType) {
                    String dataTypeSimpleName = dataType == null ? null : dataType.getSimpleName();
                    throw new IllegalConfigurationException(String.format("Cannot specify default dimension type for return types %s and %s", type.getSimpleName(), dataTypeSimpleName));
                }
            } else {
                type = dataType;
            }
        }
        return type;
    }

    public List<Dimension> getHpoDimensions() {
        // The null check makes the build happen once, and an empty result is cached as an empty
        // list too.
        if (hpoDimensions == null) {
            List<Object> dimensionData = new ArrayList<>();
            data.forEach(d -> {
                if (d.getComponent() != null) {
                    // For a ConfigurationComponent, this call runs its configuration method if it
                    // has not run yet.
                    Object componentData = d.getComponent().getComponentData();
                    if (componentData == null) {
                        logger.warn(String.format(
                                "Component %s return a null value, would not be included into configuration",
                                d.getComponent().getName()));
                    } else {
                        dimensionData.add(componentData);
                    }
                } else if (d.objectData != null) {
                    dimensionData.add(d.objectData);
                }
            });
            buildHpoDimensions(dimensionData);
        }
        return hpoDimensions;
    }

    private void buildHpoDimensions(List<Object> dimensionData) {
        hpoDimensions = new ArrayList<>();
        // With no values, the dimension list stays empty whatever the type.
        if (!CollectionUtils.isEmpty(dimensionData)) {
            // hpoDimensions would contain only one element for REQUIRED and SELECT_ONE and OPTIONAL_ONE dimension types
            switch (dimensionType) {

                // OPTIONAL yields one binary choice per value, all with the same name, so three
                // values give three dimensions.
                case OPTIONAL:
                    hpoDimensions.addAll(dimensionData.stream()
                            .map(d -> Dimensions.binaryChoice(d)
                                    .setName(name)
                            )
                            .collect(Collectors.toList()));
                    break;
                case REQUIRED:
                    hpoDimensions.add(Dimensions.fixedSet(dimensionData.toArray()).setName(name));
                    break;
                case SELECT_ONE:
                    hpoDimensions.add(Dimensions.selectOne(dimensionData.toArray())
                            .setName(name));
                    break;
                case OPTIONAL_ONE:
                    // OPTIONAL_ONE wraps a single selectOne over all values inside a binary
                    // choice.
                    hpoDimensions.add(Dimensions.binaryChoice(Dimensions.selectOne(dimensionData.toArray()))
                            .setName(name));
                    break;
                default:
                    throw new IllegalConfigurationException(String.format("Unknown case for dimension type '%s'", dimensionType));
            }
        }
    }

    private static DimensionData convertToDimensionData(Object item) {
        // Strings always become component ids, so a plain String value in a DataDimension is
        // treated as an id, not as data.
        if (item instanceof String) {
            return DimensionData.fromComponentId((String) item);
        } else if (item instanceof DefaultComponent) {
            return DimensionData.fromComponent((DefaultComponent) item);
        } else {
            return DimensionData.fromObjectData(item);
        }
    }

    /**
     * Each factory sets exactly one field. setComponent can later attach a component to an id
     * entry, which keeps its id.
     */
    public static final class DimensionData {
        private String componentId;
        private DefaultComponent component;
        private Object objectData;

        private DimensionData() {

        }

        public String getComponentId() {
            return componentId;
        }

        private Object getObjectData() {
            return objectData;
        }

        public DefaultComponent getComponent() {
            return component;
        }

        public void setComponent(DefaultComponent component) {
            this.component = component;
        }

        private static DimensionData fromComponentId(String componentId) {
            DimensionData dimensionData = new DimensionData();
            dimensionData.componentId = componentId;
            return dimensionData;
        }

        private static DimensionData fromObjectData(Object objectData) {
            DimensionData dimensionData = new DimensionData();
            dimensionData.objectData = objectData;
            return dimensionData;
        }

        private static DimensionData fromComponent(DefaultComponent component) {
            DimensionData dimensionData = new DimensionData();
            dimensionData.component = component;
            return dimensionData;
        }

    }

}
