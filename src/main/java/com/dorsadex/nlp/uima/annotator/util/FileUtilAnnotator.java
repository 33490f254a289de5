/*
 * Runs configured file-system commands (delete, copy, move) on every call to process, without
 * touching the CAS. getDescription turns alternating FileOperation and String arguments into
 * "OPERATION:parameters" strings. For each string, process splits it at the first colon, resolves
 * the enum and dispatches through execute. Copy and move take "source -> target". Delete takes a
 * path, with an optional "{regex}" filter and an optional "!" that inverts it. Failures in copy
 * and move abort processing, while failures in delete are only logged.
 */
package com.dorsadex.nlp.uima.annotator.util;

import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.HiddenFileFilter;
import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.fit.component.JCasAnnotator_ImplBase;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.ResourceInitializationException;

@Deprecated
public class FileUtilAnnotator extends JCasAnnotator_ImplBase {

	public static final String PARAM_COMMANDS = "paramCommands";

	public static final String COMMAND_SEPARATOR = ":";

	/**
	 * Separates the source path from the target path in copy and move parameters.
	 */
	public static final String PARAMETERS_SEPARATOR = "->";

	/**
	 * Each entry has the form "OPERATION:parameters", for example "COPY:in -> out".
	 */
	@ConfigurationParameter(name = PARAM_COMMANDS, mandatory = true, description = "List of file commands to be performed")
	protected String[] commands;

	public static AnalysisEngineDescription getDescription(Object... args) throws ResourceInitializationException {
		List<String> commandsList = buildCommands(args);
		return AnalysisEngineFactory.createEngineDescription(FileUtilAnnotator.class,
				null,
				PARAM_COMMANDS,
				commandsList.toArray());
	}

	/**
	 * Arguments are read in pairs, and a trailing unpaired argument is dropped because length / 2
	 * rounds down; (COPY, "a -> b") gives "COPY:a -> b". Arguments of the wrong type throw
	 * ClassCastException.
	 */
	protected static List<String> buildCommands(Object... args) {
		List<String> commandsList = Lists.newArrayList();
		for (int i = 0; i < args.length / 2; i++) {
			FileOperation command = (FileOperation) args[i << 1];
			String parameters = (String) args[(i << 1) + 1];
			commandsList.add(command + COMMAND_SEPARATOR + parameters);
		}
		return commandsList;
	}

	@Override
	public void process(JCas jCas) throws AnalysisEngineProcessException {
		for (String configuredCommand : commands) {
			// Splitting at the first colon lets parameters hold further colons. An entry with no
			// colon makes indexOf return -1, and substring then throws; an unknown name makes
			// valueOf throw IllegalArgumentException.
			FileOperation operation = FileOperation.valueOf(configuredCommand.substring(0, configuredCommand.indexOf(COMMAND_SEPARATOR)).trim());
			execute(operation, configuredCommand.substring(configuredCommand.indexOf(COMMAND_SEPARATOR) + 1).trim());
		}
	}

	protected void execute(FileOperation operation, String parameters) throws AnalysisEngineProcessException {
		switch (operation) {
			case DELETE:
				delete(parameters);
				break;
			case COPY:
				copy(parameters);
				break;
			case MOVE:
				move(parameters);
				break;
			default:
				throw new AnalysisEngineProcessException(
						new UnsupportedOperationException("Unsupported command :" + operation));
		}
	}

	/**
	 * Anything that is not a regular file, including a missing path, takes the directory branch.
	 * Fewer than two parameter parts throws ArrayIndexOutOfBoundsException, which the IOException
	 * catch does not handle.
	 */
	protected void move(String parameters) throws AnalysisEngineProcessException {
		try {
			String[] sourcesAndTarget = splitParameters(parameters);
			File sources = new File(sourcesAndTarget[0]);
			File target = new File(sourcesAndTarget[1]);
			if(sources.isFile()){
				FileUtils.moveFile(sources, target);
			}else{
				FileUtils.moveDirectory(sources, target);
			}
		} catch (IOException e) {
			throw new AnalysisEngineProcessException(e);
		}
	}

	protected void copy(String parameters) throws AnalysisEngineProcessException {
		try {
			String[] sourcesAndTarget = splitParameters(parameters);
			File sources = new File(sourcesAndTarget[0]);
			File target = new File(sourcesAndTarget[1]);
			if(sources.isFile()){
				FileUtils.copyFile(sources, target);
			}else{
				FileUtils.copyDirectory(sources, target);
			}
		} catch (IOException e) {
			throw new AnalysisEngineProcessException(e);
		}
	}

	/**
	 * Without braces, the whole path is force-deleted. With "dir{re}", files under dir whose names
	 * fully match re are deleted, and with "dir!{re}" those that do not match are deleted instead.
	 * For example, "out{.*\\.xml}" removes only .xml files. Recursion descends only into visible
	 * subdirectories.
	 */
	protected void delete(String parameters) throws AnalysisEngineProcessException {
		try {
			String[] parametersArray = splitDeleteParameters(parameters);
			String source = parametersArray[0];
			if (parametersArray.length > 1) {
				boolean exclusion = !source.endsWith("!");
				if (!exclusion) {
					//cut "!" in the end of the path
					source = source.substring(0, source.length() - 1);
				}
				Pattern filePatter = Pattern.compile(parametersArray[1]);
				Iterator<File> sources = FileUtils.iterateFiles(new File(source),
						FileFilterUtils.trueFileFilter(),
						HiddenFileFilter.VISIBLE);
				while (sources.hasNext()) {
					File file = sources.next();
					boolean matches = filePatter.matcher(file.getName()).matches();
					// The exists check skips entries already gone by the time the iterator reaches
					// them.
					if (file.exists() && isSameFlag(matches, exclusion)) {
						FileUtils.forceDelete(file);
					}
				}
			} else {
				FileUtils.forceDelete(new File(source));
			}
		} catch (Exception ignore) {
			getLogger().warn(ignore);
		}
	}

	/**
	 * True when both flags are equal.
	 */
	private static boolean isSameFlag(boolean a, boolean b) {
		return (a && b) || (!a && !b);
	}

	protected String[] splitParameters(String parameters) {
		// Drops empty pieces and trims the rest, so " a -> b " becomes ["a", "b"].
		return Iterables.toArray(Splitter.on(PARAMETERS_SEPARATOR).omitEmptyStrings().trimResults().split(parameters), String.class);
	}

	protected String[] splitDeleteParameters(String parameters) {
		// Uses only the first "{" and the first "}", so "dir { re }" gives ["dir", "re"]; a
		// missing "}" makes substring throw.
		if (parameters.contains("{")) {
			return new String[]{parameters.substring(0, parameters.indexOf("{")).trim(),
					parameters.substring(parameters.indexOf("{") + 1, parameters.indexOf("}")).trim()};
		} else {
			return new String[]{parameters.trim()};
		}
	}
}
