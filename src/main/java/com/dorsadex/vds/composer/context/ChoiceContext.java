package com.dorsadex.vds.composer.context;

import com.dorsadex.nlp.uima.workflow.composer.flow.AppendPoint;
import com.dorsadex.nlp.uima.workflow.composer.flow.node.Choice;
import com.dorsadex.nlp.uima.workflow.composer.flow.node.Element;

/**
 * Class for building 'choice' flow/subflow
 */
public class ChoiceContext {
	private ComposerContext owner;
	private Choice choice;

	public ChoiceContext(Choice choice, ComposerContext owner) {
		this.choice = choice;
		this.owner = owner;
	}

	/**
	 * Defines 'choice' branch.
	 *
	 * @param expression Expression that must be met to execute branch. Do not use expression ${...}
	 *                       Example: .when("goto == 'scrape' && scrape.finished != true")
	 */
	@Deprecated
	public ChoiceContext when(String expression, BranchBuilder builder) throws Exception {
		// The expression is wrapped in ${...} here, so callers pass it bare; the bare text becomes
		// the branch name.
		AppendPoint startPoint = choice.when("${" + expression + "}");
		startPoint.setName(expression);
		owner.selectAppendPoint(startPoint);
		//choice node branch is just a regular subflow
		builder.build();
		// Ends the current flow once the branch body is built, before the next when() adds another
		// branch.
		owner.close();

		return this;
	}

	public ChoiceBranchContext when(String expression) {
		return new ChoiceBranchContext(expression);
	}

	public interface BranchBuilder {
		void build() throws Exception;
	}

	public class ChoiceBranchContext {
		private String expression;

		private ChoiceBranchContext(String expression) {
			this.expression = expression;
		}

		public ChoiceContext build(ChoiceContext.BranchBuilder builder) throws Exception {
			AppendPoint startPoint = choice.when("${" + expression + "}");
			startPoint.setName(expression);
			owner.selectAppendPoint(startPoint);
			//choice node branch is just a regular subflow
			builder.build();
			owner.close();

			return ChoiceContext.this;
		}

		public ChoiceContext returnTo(String taskName) {
			// Adds no subflow and calls no close(): the branch links straight to an existing
			// element. That element must already be registered under taskName.
			AppendPoint startPoint = choice.when("${" + expression + "}");
			Element task = owner.getElementByName(taskName);

			//branch jumps back to an already registered element
			startPoint.linkTo(task);

			return ChoiceContext.this;
		}
	}
}
