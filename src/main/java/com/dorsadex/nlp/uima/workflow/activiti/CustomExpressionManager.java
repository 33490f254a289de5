/*
 * Extends the engine's default expression resolver chain with NullPropertyElResolver, so undefined
 * variable names evaluate to null.
 */
package com.dorsadex.nlp.uima.workflow.activiti;

import org.activiti.engine.delegate.VariableScope;
import org.activiti.engine.impl.el.ExpressionManager;
import org.activiti.engine.impl.javax.el.CompositeELResolver;
import org.activiti.engine.impl.javax.el.ELResolver;

public class CustomExpressionManager extends ExpressionManager {

	@Override
	protected ELResolver createElResolver(VariableScope variableScope) {
		CompositeELResolver compositeElResolver = (CompositeELResolver) super.createElResolver(variableScope);
		// Appended after the default resolvers, so it only sees names those left unresolved.
		compositeElResolver.add(new NullPropertyElResolver(variableScope));

		return compositeElResolver;
	}
}
