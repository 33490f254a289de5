/*
 * Holds the string keys shared between the task-input map and the result metadata. The converter
 * reads the In keys from the incoming CTTaskInputData and writes the Out keys as metadata on
 * export results. Dotted names are used as whole, flat map keys, not as nested paths.
 */
package com.zallero.crowdcontrol.dorsatix.executor;

public final class DorsaTixTaskParams {

	private DorsaTixTaskParams() {
		
	}
	
	/**
	 * The converter reads each of these keys with a cast to a fixed type, so a producer must store
	 * a value of exactly that type under the key.
	 */
	public static final class In {

		private In() {
			
		}
		
		public static final String CAMPAIGN = "campaign";
		public static final String RUN = "run";
		public static final String TASK_ITEM_SUBMISSION = "taskItem.submission";
		public static final String TASK_ITEM_RUN = "taskItem.run";
		public static final String TASK_ITEM_CAMPAIGN = "taskItem.campaign";
		public static final String PREVIOUS_DATA = "previousData";
		public static final String INPUT_DATA = "inputData";
		/**
		 * Must map to a Long: it becomes the id of the data item built from the INPUT_DATA
		 * entries.
		 */
		public static final String HIT_SUBMISSION_DATA_ITEM_ID = "taskItem.id";
		public static final String ASSIGNMENT = "assignment";
		/**
		 * Supplies the base properties into which configuration-level connection properties are
		 * merged.
		 */
		public static final String DATA_STORE_PROPERTIES = "dataStoreProperties";
		public static final String AUTHOR = "author";
		public static final String INCLUDED_CONFIGS = "includedConfigs";
	}
	
	/**
	 * Values written under these keys come from the export plugin result, its snapshot parameters
	 * and its assignment.
	 */
	public static final class Out {

		private Out() {
			
		}
		
		public static final String WORKER_PREFIX = "workerPrefix";
		public static final String SNAPSHOT_TYPE = "snapshotType";
		public static final String COLUMN_NAME_CASE = "columnNameCase";
		public static final String EXPORT_COLUMNS = "exportColumns";
		public static final String INCLUDED_ORIGINAL_DATA = "includeOriginalData";
		public static final String ASSIGNMENT_ASSIGNMENTID = "assignment.assignmentid";
		public static final String ASSIGNMENT_HIT_ID = "assignment.hit.id";
		public static final String ASSIGNMENT_HIT_SPLITTED = "assignment.hit.splitted";
		public static final String ASSIGNMENT_SUBMIT_TIME = "assignment.submitTime";
		public static final String ASSIGNMENT_ACCEPT_TIME = "assignment.acceptTime";
		public static final String ASSIGNMENT_APPLIED_RULES = "assignment.appliedRules";
		public static final String QUESTIONS = "questions";
		public static final String ASSIGNMENT_ANSWERS = "assignmentAnswers";
	}
}
