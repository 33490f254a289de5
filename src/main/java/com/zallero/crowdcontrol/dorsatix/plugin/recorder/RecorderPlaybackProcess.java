/*
 * Loads a recorded flow from XML, plays it action by action with Groovy, and copies the flow's
 * resulting variables back into the scraper context. The constructor parses the flow once and
 * fixes the image folder path. start() then merges context values into the flow variables and
 * exposes the other context and binding entries as extra script variables. It then preprocesses
 * the action tree and steps an ActionPlayer until it finishes. The scraper context is both the
 * source of input values and the target for results.
 */
package com.zallero.crowdcontrol.dorsatix.plugin.recorder;

import com.zallero.crowdcontrol.dorsatix.util.DorsaTixUtil;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;
import com.dorsadex.studio.rpa.recorder.api.types.RecorderDataType;
import com.dorsadex.studio.rpa.recorder.freemarker.FreemarkerTemplateProcessor;
import com.dorsadex.studio.rpa.recorder.freemarker.postprocessor.CommentInactiveActionsPostProcessor;
import com.dorsadex.studio.rpa.recorder.playback.Action;
import com.dorsadex.studio.rpa.recorder.playback.loader.FlowLoader;
import com.dorsadex.studio.rpa.recorder.playback.parser.preprocessor.ActionPreProcessorHandler;
import com.dorsadex.studio.rpa.recorder.playback.parser.preprocessor.ImageActionImageS3PathPreProcessor;
import com.dorsadex.studio.rpa.recorder.playback.player.ActionPlayer;
import com.dorsadex.studio.rpa.recorder.playback.settings.RecorderSetting;
import com.dorsadex.studio.rpa.recorder.playback.shell.GroovyShellWrapper;
import com.dorsadex.studio.rpa.recorder.playback.shell.compiler.CachingScriptCompiler;
import com.dorsadex.studio.rpa.recorder.playback.shell.compiler.GroovyScriptCache;
import com.dorsadex.studio.rpa.recorder.playback.shell.compiler.GroovyShellCompiler;
import com.dorsadex.studio.rpa.recorder.playback.tree.FlowTreeContext;
import com.dorsadex.studio.rpa.recorder.playback.variables.RecorderVariable;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.dorsatix.runtime.ScraperContext;
import org.dorsatix.runtime.variables.NodeVariable;
import org.dorsatix.runtime.variables.Variable;

public class RecorderPlaybackProcess {

	private final Action rootAction;
	private final Set<RecorderVariable> initialVariables;
	private final Set<RecorderSetting> settings;
	private final GroovyShell groovyShell;
	private final Binding binding;
	private final ScraperContext scraperContext;
	private final String imageFolderPath;

	/**
	 * Convenience form that takes the shell and binding from the scraper through
	 * ScraperFieldAccess, which reads them by reflection.
	 */
	public RecorderPlaybackProcess(String flowId, String flowXml, ScraperFieldAccess scraperAccess,
								   ScraperContext scraperContext) {
		this(flowId, flowXml, scraperAccess.getGroovyShell(), scraperAccess.getGroovyBinding(), scraperContext);
	}

	public RecorderPlaybackProcess(String flowId, String flowXml, GroovyShell groovyShell, Binding binding,
								   ScraperContext scraperContext) {
		Objects.nonNull(flowXml);
		Objects.nonNull(scraperContext);

		// The flow XML is parsed here, so a malformed flow fails at construction rather than in
		// start(). The root action, variables and settings all come from this one load.
		final FlowTreeContext flowTreeContext = new FlowLoader(flowXml).load();

		this.rootAction = flowTreeContext.getRootAction();
		this.initialVariables = flowTreeContext.getVariables();
		this.settings = flowTreeContext.getSettings();
		this.groovyShell = groovyShell;
		this.binding = binding;
		this.scraperContext = scraperContext;

		final String bucket = DorsaTixUtil.getPropertyValue(scraperContext, "recorderImagesBucket");
		final String s3EndpointUrl= DorsaTixUtil.getPropertyValue(scraperContext, "s3EndpointUrl");

		// Joined with slashes in endpoint, bucket, flow id order: endpoint E, bucket B and flow F
		// give E/B/F, the prefix handed to the image path preprocessor.
		this.imageFolderPath = String.format("%s/%s/%s", s3EndpointUrl, bucket, flowId);
	}

	public void start() {
		// Builds a new set from initialVariables, so the loaded defaults stay unchanged between
		// runs.
		Set<RecorderVariable> variables = updateVariables(this.initialVariables, this.scraperContext);
		Map<String, Object> externalVariables = getAdditionalVariables(variables, this.scraperContext, this.binding);

		// The returned value is ignored, so preprocessing acts on the shared root action before
		// the player is built. A second start() on the same instance runs it over the same tree
		// again.
		getActionPreprocessors().handleAction(this.rootAction, false);

		// A fresh compiled-script cache is made on each start(), so compiled scripts are reused
		// only within one playback.
		CachingScriptCompiler cachingScriptCompiler = GroovyScriptCache.forCompiler(new GroovyShellCompiler(this.groovyShell), "maximumSize=100, recordStats");

		GroovyShellWrapper groovyShellWrapper = new GroovyShellWrapper(cachingScriptCompiler, externalVariables);

		FreemarkerTemplateProcessor templateProcessor = new FreemarkerTemplateProcessor.Builder()
				.withPostProcessor(new CommentInactiveActionsPostProcessor())
				.withTemplatePath("/playback-templates")
				.build();

		// The player gets the merged flow variables, while externalVariables reach scripts only
		// through the shell wrapper.
		ActionPlayer actionPlayer = new ActionPlayer(this.rootAction, variables, this.settings, groovyShellWrapper, templateProcessor);

		// No step limit is applied here; the loop ends only when the player reports it is
		// finished.
		while (actionPlayer.isNotFinished()) {
			actionPlayer.next();
		}

		Map<String, RecorderVariable> resultingVariables = actionPlayer.getResultingVariables();

		// Each resulting variable is stored under its own name as a NodeVariable wrapping its
		// canonical value.
		resultingVariables.forEach((key, var) -> this.scraperContext.setVar(key, new NodeVariable(new RecorderPluginInputVariable(var).getCanonicalValue() )));
	}

	/**
	 * Returns a new set without touching the input. A flow variable keeps its loaded value when
	 * the context has no variable of that name or its type is SECRET. Otherwise the context value
	 * is taken as a string with the flow's declared type, so context value 42 for flow variable
	 * count becomes "42".
	 */
	public Set<RecorderVariable> updateVariables(Set<RecorderVariable> variables, ScraperContext scraperContext) {
		Set<RecorderVariable> result = new HashSet<>();

		for (RecorderVariable var : variables) {
			Variable scraperVariable = scraperContext.getVar(var.getName());

			if (scraperVariable == null || var.getValueType() == RecorderDataType.SECRET) {
				result.add(var);
			} else {
				result.add(new RecorderPluginInputVariable(var.getName(), scraperVariable.getWrappedObject().toString(), var.getValueType()));
			}
		}

		return result;
	}

	/**
	 * Builds the handler chain on each call, with the image path preprocessor bound to this flow's
	 * imageFolderPath.
	 */
	public ActionPreProcessorHandler getActionPreprocessors() {
		return ActionPreProcessorHandler.localCopy()
				.registerPreProcessor(new ImageActionImageS3PathPreProcessor(this.imageFolderPath));
	}

	/**
	 * Collects script variables the flow does not declare: flow names are excluded from both
	 * sources, and context entries win over binding entries of the same name. Flow {a}, context
	 * {a,b} and binding {a,b,c} give b from the context and c from the binding.
	 */
	public Map<String, Object> getAdditionalVariables(Set<RecorderVariable> variables, ScraperContext scraperContext, Binding binding) {
		Set<String> variableNames = variables.stream().map(RecorderVariable::getName).collect(Collectors.toSet());
		Sets.SetView<String> scraperContextVariableNames = Sets.difference(scraperContext.keySet(), variableNames);
		Map<String, Object> contextVariables = scraperContextVariableNames.stream().collect(Collectors.toMap(x -> x, scraperContext::get));

		Set<String> bindingVariableNames = binding.getVariables().keySet();
		Sets.SetView<String> difference = Sets.difference(bindingVariableNames, variableNames);

		// Removing the context names keeps the two maps disjoint, which the ImmutableMap builder
		// needs, since build() throws on duplicate keys.
		Map<String, Object> bindingVariables = Sets.difference(difference, scraperContextVariableNames).stream().collect(Collectors.toMap(x -> x, binding::getVariable));

		return ImmutableMap.<String, Object>builder()
				.putAll(contextVariables)
				.putAll(bindingVariables)
				.build();
	}

}
