/*
 * Lets a top-level identifier that is not a variable in the given scope evaluate to null instead
 * of failing, and logs each such name. Writes are ignored, and type queries report Object.
 */
package com.dorsadex.spa.core.workflow.activiti;

import java.beans.FeatureDescriptor;
import java.util.Iterator;

import org.activiti.engine.delegate.VariableScope;
import org.activiti.engine.impl.javax.el.ELContext;
import org.activiti.engine.impl.javax.el.ELResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NullPropertyElResolver extends ELResolver {
	/**
	 * isReadOnly returns this value, and the one-argument constructor sets it to false.
	 */
	private final boolean readOnly;
	private VariableScope variableScope;
	private static final Logger logger = LoggerFactory.getLogger(NullPropertyElResolver.class);

	public NullPropertyElResolver(VariableScope variableScope) {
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

	@Override
	public Object getValue(ELContext context, Object base, Object property) {
		// Only top-level names (base null) are handled, and the property is cast to String. If the
		// variable exists, the property is left unresolved and null is returned, so another
		// resolver must supply the value.
		if (base == null && !variableScope.hasVariable((String)property)) {
			// Marking the property resolved ends the lookup here, so EL does not raise a
			// property-not-found error.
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
		// Not supported
	}
}
