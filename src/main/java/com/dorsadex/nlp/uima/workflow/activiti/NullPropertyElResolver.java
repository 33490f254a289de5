/*
 * Lets EL expressions name variables that do not exist: a top-level identifier with no matching
 * variable in the scope evaluates to null instead of raising an error. Every other query gets a
 * fixed, permissive answer, and writes are ignored.
 */
package com.dorsadex.nlp.uima.workflow.activiti;

import java.beans.FeatureDescriptor;
import java.util.Iterator;

import org.activiti.engine.delegate.VariableScope;
import org.activiti.engine.impl.javax.el.ELContext;
import org.activiti.engine.impl.javax.el.ELResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NullPropertyElResolver extends ELResolver {
    private final boolean readOnly;
    private VariableScope variableScope;
    private static final Logger logger = LoggerFactory.getLogger(NullPropertyElResolver.class);

    public NullPropertyElResolver(VariableScope variableScope) {
        // Defaults to writable, though setValue ignores writes either way.
        this(variableScope, false);
    }

    public NullPropertyElResolver(VariableScope variableScope, boolean readOnly) {
        this.variableScope = variableScope;
        this.readOnly = readOnly;
    }

    @Override
    public Class<?> getCommonPropertyType(ELContext context, Object base) {
        return Object.class;
    }

    @Override
    public Iterator<FeatureDescriptor> getFeatureDescriptors(ELContext context, Object base) {
        return null;
    }

    @Override
    public Class<?> getType(ELContext context, Object base, Object property) {
        return Object.class;
    }

    /**
     * Only a top-level name (null base) that the scope lacks is marked resolved. In every other
     * case the resolution flag stays unset, so the null returned is not taken as a result. The
     * property is cast to String, so a non-String key throws ClassCastException.
     */
    @Override
    public Object getValue(ELContext context, Object base, Object property) {
        if (base == null && !variableScope.hasVariable((String) property)) {
            context.setPropertyResolved(true);
            logger.info("Property {} was resolved to 'null'", property);
        }
        return null;
    }

    @Override
    public boolean isReadOnly(ELContext context, Object base, Object property) {
        return readOnly;
    }

    @Override
    public void setValue(ELContext context, Object base, Object property, Object value) {
    }

}
