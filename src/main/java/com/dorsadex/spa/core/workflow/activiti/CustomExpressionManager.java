/*
 * Makes Activiti expressions use the engine's default resolver chain with a NullPropertyElResolver
 * appended, so that unknown top-level names evaluate to null.
 */
package com.dorsadex.spa.core.workflow.activiti;

import org.activiti.engine.delegate.VariableScope;
import org.activiti.engine.impl.el.ExpressionManager;
import org.activiti.engine.impl.javax.el.CompositeELResolver;
import org.activiti.engine.impl.javax.el.ELResolver;

public class CustomExpressionManager extends ExpressionManager {

	@Override
	protected ELResolver createElResolver(VariableScope variableScope) {
		CompositeELResolver resolver = (CompositeELResolver) super.createElResolver(variableScope);
		// The null fallback is added last, so it runs only after every default resolver has left
		// the name unresolved.
		resolver.add(new NullPropertyElResolver(variableScope));
		return resolver;
	}
}
