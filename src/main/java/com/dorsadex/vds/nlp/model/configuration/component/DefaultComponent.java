/*
 * Plain named component holding a data object and the class it is declared as. Identity rests on
 * the name alone, so two components of the same class with equal names are equal whatever their
 * data.
 */
package com.dorsadex.vds.nlp.model.configuration.component;

import com.dorsadex.vds.sdk.api.hypermodel.Component;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

public class DefaultComponent implements Component {

    protected String componentName;

    protected Object componentData;

    protected Class<?> type;

    /**
     * Leaves type null unless a subclass sets it.
     */
    public DefaultComponent(String componentName) {
        this.componentName = componentName;
    }

    public DefaultComponent(String componentName, Object componentData) {
        // Takes the type from the data's runtime class, so componentData must not be null here.
        this(componentName, componentData, componentData.getClass());
    }

    public DefaultComponent(String componentName, Object componentData, Class<?> type) {
        this(componentName);
        this.componentData = componentData;
        this.type = type;
    }

    public String getName() {
        return componentName;
    }

    public Object getComponentData() {
        return componentData;
    }

    public void setComponentData(Object componentData) {
        this.componentData = componentData;
    }

    public Collection<Object> getComponentDataAsCollection() {
        // Goes through getComponentData so a subclass's lazy loading applies. A non-collection
        // value, including null, becomes a one-element list.
        Object componentDataObj = getComponentData();
        Collection<Object> result;
        if (componentDataObj instanceof Collection) {
            result = (Collection<Object>) componentDataObj;
        } else {
            result = Collections.singletonList(componentDataObj);
        }
        return result;
    }

    public Class<?> getType() {
        return type;
    }

    /**
     * Uses just a componentName as a hashcode
     */
    @Override
    public int hashCode() {
        return Objects.hash(componentName);
    }

    /**
     * Uses just a componentName for equals comparison
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires an exact class match, so a DefaultComponent never equals a
        // ConfigurationComponent of the same name.
        if (getClass() != obj.getClass())
            return false;
        DefaultComponent other = (DefaultComponent) obj;

        return Objects.equals(componentName, other.componentName);
    }

}
