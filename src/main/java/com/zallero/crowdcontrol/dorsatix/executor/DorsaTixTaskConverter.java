/*
 * Translates task data between the bot engine's generic types and this executor's own types, in
 * both directions, using only static methods and no shared state. Inbound, each value is read from
 * the CTTaskInputData map under a DorsaTixTaskParams.In key and cast to its expected type, then
 * assembled into a DorsatixTaskInput. Outbound, the task status decides whether converted data or
 * the error is carried over. Output data becomes either a release result or an export result,
 * which holds a table of answer rows plus metadata under DorsaTixTaskParams.Out keys. In both
 * directions the wrapper's metadata entries are copied onto the new wrapper.
 */
package com.zallero.crowdcontrol.dorsatix.executor;

import com.zallero.crowdcontrol.dorsatix.AwsHitAssignmentDto;
import com.zallero.crowdcontrol.dorsatix.AwsHitQuestionAnswerItemDto;
import com.zallero.crowdcontrol.dorsatix.AwsHitQuestionDto;
import com.zallero.crowdcontrol.dorsatix.AwsHitQuestionItemDto;
import com.zallero.crowdcontrol.dorsatix.CampaignDto;
import com.zallero.crowdcontrol.dorsatix.HitSubmissionDataItemDto;
import com.zallero.crowdcontrol.dorsatix.HitSubmissionDataItemValueDto;
import com.zallero.crowdcontrol.dorsatix.PreviousData;
import com.zallero.crowdcontrol.dorsatix.RunDto;
import com.zallero.crowdcontrol.dorsatix.SnapshotParamsDto;
import com.zallero.crowdcontrol.dorsatix.SubmissionDto;
import com.zallero.crowdcontrol.dorsatix.DorsaTixTaskItem;
import com.zallero.crowdcontrol.dorsatix.plugin.export.ExportPluginResult;
import com.dorsadex.spa.bot.bep.input.CTTaskInputData;
import com.dorsadex.spa.bot.bep.output.AbstractBotTaskResultData;
import com.dorsadex.spa.bot.bep.output.BotTaskExportResultData;
import com.dorsadex.spa.bot.bep.output.BotTaskReleaseResultData;
import com.dorsadex.spa.core.execution.api.task.TaskInput;
import com.dorsadex.spa.core.execution.api.task.TaskResult;
import com.dorsadex.spa.core.execution.api.task.TaskStatus;
import com.dorsadex.task.execution.configuration.ExecutionDataStoreProperties;
import com.dorsadex.utils.security.DatabaseProperties;
import com.dorsadex.dorsatix.executor.TaskContextConfigurationParameters;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public final class DorsaTixTaskConverter {

	private DorsaTixTaskConverter() {
		
	}
	
	public static TaskInput<DorsatixTaskInput> convert(TaskInput<CTTaskInputData> input, TaskContextConfigurationParameters configurationParameters) {
		DorsatixTaskInput data = convert(input.getData(), configurationParameters);
		TaskInput<DorsatixTaskInput> res = new TaskInput<>(input.getTaskUuid(), input.getTaskType(), input.getTaskName(), data);
		// Each metadata entry is re-added one by one, because the new wrapper is built from uuid,
		// type, name and data only and would otherwise carry no metadata.
		input.getMetadata().forEach(res::addMetadata);
		return res;
	}

	public static DorsatixTaskInput convert(CTTaskInputData data, TaskContextConfigurationParameters configurationParameters) {
		
		// A missing INPUT_DATA entry falls back to an empty map, so the data item is still built
		// with an empty value list instead of failing.
		Map<String,String> inputData = (Map)data.getOrDefault(DorsaTixTaskParams.In.INPUT_DATA, Collections.emptyMap());
		
		// The id must be stored as a Long: a value of another type, such as an Integer, throws
		// ClassCastException, while a missing entry leaves the id null.
		HitSubmissionDataItemDto dataItemDto = convertInputDataToDataItem((Long) data.get(DorsaTixTaskParams.In.HIT_SUBMISSION_DATA_ITEM_ID), inputData);
		
		// Any key absent from the map yields a null field, since plain get is used. The
		// TASK_ITEM_* entries are separate values from the top-level campaign and run.
		DorsatixTaskInput in = new DorsatixTaskInput((CampaignDto)data.get(DorsaTixTaskParams.In.CAMPAIGN),(RunDto)data.get(DorsaTixTaskParams.In.RUN), 
				new DorsaTixTaskItem((SubmissionDto)data.get(DorsaTixTaskParams.In.TASK_ITEM_SUBMISSION),(RunDto)data.get(DorsaTixTaskParams.In.TASK_ITEM_RUN),(CampaignDto)data.get(DorsaTixTaskParams.In.TASK_ITEM_CAMPAIGN)),
				(PreviousData)data.get(DorsaTixTaskParams.In.PREVIOUS_DATA),
				dataItemDto,
				(AwsHitAssignmentDto)data.get(DorsaTixTaskParams.In.ASSIGNMENT));
		
		// configurationParameters must be non-null here, because the merge calls
		// getDataStoreProperties on it.
		DatabaseProperties propertiesFromTaskData = mergeDataStoreProperties(data, configurationParameters);
		
		in.setDataStoreProperties(propertiesFromTaskData);
		in.setAuthor((String)data.get(DorsaTixTaskParams.In.AUTHOR));
		// An absent INCLUDED_CONFIGS entry replaces the field's empty default map with null.
		in.setIncludedConfigs((Map)data.get(DorsaTixTaskParams.In.INCLUDED_CONFIGS));
		in.setConfigurationParameters(configurationParameters);
		
		return in;
	}

	/**
	 * Task-level properties are the base. Connection properties from the configuration are added
	 * only when both sides are non-null; in every other case the task-level value, possibly null,
	 * is returned unchanged.
	 */
	private static DatabaseProperties mergeDataStoreProperties(CTTaskInputData data, TaskContextConfigurationParameters configurationParameters) {

		DatabaseProperties propertiesFromTaskData = (DatabaseProperties)data.get(DorsaTixTaskParams.In.DATA_STORE_PROPERTIES);
		ExecutionDataStoreProperties dataStoreProperties = configurationParameters.getDataStoreProperties();
		
		if (dataStoreProperties != null) {
			if (propertiesFromTaskData != null) {
				// The call is made on the object taken from the task data, not on a copy, so that
				// same instance is what the input ends up holding.
				propertiesFromTaskData.addConnectionProperties(dataStoreProperties.getConnectionProperties());
				return propertiesFromTaskData;
			}
		}
		
		return propertiesFromTaskData;
	}
	
	/**
	 * Each map entry becomes one name/value pair, in the map's iteration order. For example,
	 * {"lang":"en"} gives one value with name "lang" and value "en".
	 */
	private static HitSubmissionDataItemDto convertInputDataToDataItem(Long itemId, Map<String,String> inputData) {
		HitSubmissionDataItemDto dataItem = new HitSubmissionDataItemDto();
		dataItem.setId(itemId);
		List<HitSubmissionDataItemValueDto> values = new ArrayList<>();
		for (Map.Entry<String,String> entry : inputData.entrySet()) {
			HitSubmissionDataItemValueDto value = new HitSubmissionDataItemValueDto();
			value.setName(entry.getKey());
			value.setValue(entry.getValue());
			values.add(value);
		}
		dataItem.setItemValueList(values);
		return dataItem;
	}

	/**
	 * SUCCESS copies the converted data, and FAILED or EXPIRED copy only the error. Any other
	 * status throws before anything is built. Metadata is copied after build, onto the finished
	 * result.
	 */
	public static TaskResult<AbstractBotTaskResultData> convert(TaskResult<DorsaTixTaskOutput> out) {
		
		TaskStatus status = out.getStatus();
		TaskResult.Builder<AbstractBotTaskResultData> builder = new TaskResult.Builder<AbstractBotTaskResultData>().status(status);
		
		if (TaskStatus.SUCCESS == status) {
			 AbstractBotTaskResultData btRes = convert(out.getData());
			 builder.data(btRes);
		} else if (TaskStatus.FAILED == status || TaskStatus.EXPIRED == status) {
			builder.error(out.getError());
		} else {
			// For example, a status that is neither SUCCESS, FAILED nor EXPIRED on task "abc"
			// gives the message "Unknown case for task result status '…' for task 'abc'.".
			throw new IllegalArgumentException(String.format("Unknown case for task result status '%s' for task '%s'.", status, out.getTaskUuid()));
		}
		
		TaskResult<AbstractBotTaskResultData> res = builder.build();
		out.getMetadata().forEach(res::addMetadata);
		return res;
	}
	
	/**
	 * A null output maps to null data. A set release date takes precedence, and the export result
	 * is then ignored entirely. Otherwise the export result, its assignment and that assignment's
	 * HIT are all dereferenced, so each must be non-null.
	 */
	public static AbstractBotTaskResultData convert(DorsaTixTaskOutput output) {
		
		if (output == null) {
			return null;
		}
		
		Long releaseDate = output.getReleaseDate();
		if (releaseDate != null) {
			return BotTaskReleaseResultData.releasePluginResult(releaseDate);
		}
		
		ExportPluginResult pluginResult = output.getExportPluginResult();
		
		List<Map<String,String>> data = convert(pluginResult);
		
		AbstractBotTaskResultData res = BotTaskExportResultData.exportPluginResult(data);

		res.putMeta(DorsaTixTaskParams.Out.WORKER_PREFIX, pluginResult.getWorkerPrefix());
		res.putMeta(DorsaTixTaskParams.Out.SNAPSHOT_TYPE, pluginResult.getSnapshotType());
		SnapshotParamsDto snapshotParams = pluginResult.getSnapshotParams();
		// A missing SnapshotParamsDto is replaced by a fresh one, so the three snapshot keys are
		// still written, holding that new instance's default getter values.
		snapshotParams = snapshotParams != null ? snapshotParams : new SnapshotParamsDto();
		res.putMeta(DorsaTixTaskParams.Out.COLUMN_NAME_CASE, snapshotParams.getColumnNameCase());
		res.putMeta(DorsaTixTaskParams.Out.EXPORT_COLUMNS, snapshotParams.getExportColumns());
		res.putMeta(DorsaTixTaskParams.Out.INCLUDED_ORIGINAL_DATA, snapshotParams.isIncludeOriginalData());
		AwsHitAssignmentDto assignmentDto = pluginResult.getAssignment();
		res.putMeta(DorsaTixTaskParams.Out.ASSIGNMENT_ASSIGNMENTID, assignmentDto.getAssignmentId());
		res.putMeta(DorsaTixTaskParams.Out.ASSIGNMENT_HIT_ID, assignmentDto.getAwsHit().getId());
		res.putMeta(DorsaTixTaskParams.Out.ASSIGNMENT_HIT_SPLITTED, assignmentDto.getAwsHit().isSplitted());
		res.putMeta(DorsaTixTaskParams.Out.ASSIGNMENT_SUBMIT_TIME, assignmentDto.getSubmitTime());
		res.putMeta(DorsaTixTaskParams.Out.ASSIGNMENT_ACCEPT_TIME, assignmentDto.getAcceptTime());
		res.putMeta(DorsaTixTaskParams.Out.ASSIGNMENT_APPLIED_RULES, assignmentDto.getAppliedRules());
		// The raw questions list is stored as metadata alongside the flattened rows built from it.
		res.putMeta(DorsaTixTaskParams.Out.QUESTIONS, pluginResult.getQuestions());
		res.putMeta(DorsaTixTaskParams.Out.ASSIGNMENT_ANSWERS, pluginResult.getAssignmentAnswers());
		return res;
	}

	/**
	 * Produces one row per question, with one column per question item keyed by the item's name. A
	 * null item gives "". One answer gives its form value as is. Zero answers give "" and several
	 * are joined with "|", so answers "a" and "b" give "a|b". The questions list and each
	 * question's item map must be non-null.
	 */
	public static List<Map<String, String>> convert(ExportPluginResult pluginResult) {
		
		List<Map<String,String>> result = new ArrayList<>(); 
		
		List<AwsHitQuestionDto> questions = pluginResult.getQuestions();
		for (AwsHitQuestionDto qDto : questions) {
			Map<String,String> row = new HashMap<>();
			Map<String, AwsHitQuestionItemDto> questItems = qDto.getQuestionItems();
			questItems.forEach((name, questItem) -> {
				if (questItem != null) {
					List<AwsHitQuestionAnswerItemDto> listAnswers = questItem.getAnswerItems();
					String value;
					// The single-answer case returns the value itself, so a null form value stays
					// null here instead of passing through the joining collector.
					if (listAnswers.size() == 1) {
						value = listAnswers.get(0).getFormInputValue();
					} else {
						value = listAnswers.stream().map(AwsHitQuestionAnswerItemDto::getFormInputValue).collect(Collectors.joining("|"));
					}
					row.put(name, value);
				} else {
					row.put(name, "");
				}
			});
			result.add(row);
		}
		
		return result;
		
	}

}
