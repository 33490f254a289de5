-- Schema of the ML statistics database: one table per JPA entity of com.dorsadex.ml.statistics.domain,
-- hibernate_sequences for their TABLE id generator, and change_log_history for UpdateDBService.

create table confusion_matrix (
    id bigserial not null,
    col1 int4,
    gold int4,
    gold_set varchar(1000),
    gold_tag_number int4,
    gold_total int4,
    matched int4,
    model_set varchar(1000),
    model_tag_number int4,
    model_total int4,
    run_id int8,
    primary key (id)
);

create table document (
    id int8 not null,
    document_uuid varchar(255),
    score float8,
    token_count int8,
    execution_id int8,
    run_id int8,
    primary key (id)
);

create table document_accuracy (
    id bigserial not null,
    doc_ac int4,
    seq float8,
    exec_id int8,
    primary key (id)
);

create table document_result (
    id int8 not null,
    document_uuid varchar(255),
    execution_id int8,
    primary key (id)
);

create table document_tokens (
    avg_probability float8,
    document_matched boolean,
    gold_set varchar(1000),
    gold_set_number int4,
    model_set varchar(1000),
    model_set_number int4,
    document_id int8 not null,
    primary key (document_id)
);

create table exec_group (
    id int8 not null,
    group_name varchar(255) not null,
    primary key (id)
);

create table execution (
    id int8 not null,
    advanced_calibration_calculation_status varchar(255),
    common_name varchar(255),
    execution_date timestamp,
    execution_name varchar(255),
    model_type varchar(255),
    parse_type varchar(255),
    pipeline varchar(255),
    step_number int4 not null,
    training_time int4,
    upload_date timestamp,
    group_id int8,
    primary key (id)
);

create table experiment_comparison_data (
    id bigserial not null,
    avg_prob float8,
    data_type varchar(255),
    execution_name varchar(255),
    gold int4,
    model int4,
    tp int4,
    execution_id int8,
    primary key (id)
);

create table extractors (
    id int8 not null,
    json text,
    execution_id int8,
    primary key (id)
);

create table field (
    id int8 not null,
    name varchar(255) not null,
    execution_id int8 not null,
    primary key (id)
);

create table field_accuracy (
    id int8 not null,
    accuracy float8,
    score float8 not null,
    field_id int8 not null,
    primary key (id)
);

create table field_result (
    id int8 not null,
    extracted varchar(255) not null,
    extracted_value varchar(255),
    fold_name varchar(255),
    gold varchar(255) not null,
    gold_value varchar(255),
    document_result_id int8,
    field_id int8 not null,
    primary key (id)
);

create table field_result_score (
    id int8 not null,
    class_name varchar(255) not null,
    value float8 not null,
    field_result_id int8 not null,
    primary key (id)
);

create table filter_experiment (
    id bigserial not null,
    doc_cov float8,
    doc_pr float8,
    doc_rec float8,
    model_score float8,
    orig_doc_cov float8,
    orig_doc_pr float8,
    orig_doc_rec float8,
    exec_id int8,
    primary key (id)
);

create table hibernate_sequences (
    sequence_name varchar(255) not null,
    next_val int8,
    primary key (sequence_name)
);

create table point (
    id int8 not null,
    accuracy float8 not null,
    fn int4 not null,
    fp int4 not null,
    precision float8 not null,
    rate float8 not null,
    recall float8 not null,
    for_rate boolean not null,
    for_pr boolean not null,
    tn int4 not null,
    tp int4 not null,
    execution_id int8 not null,
    primary key (id)
);

create table pr_field_point (
    id int8 not null,
    fn int4 not null,
    fp int4 not null,
    precision float8 not null,
    recall float8 not null,
    score float8,
    tn int4 not null,
    tp int4 not null,
    execution_id int8 not null,
    field_run_id int8 not null,
    primary key (id)
);

create table pr_field_run (
    id int8 not null,
    fold varchar(255) not null,
    field_id int8 not null,
    primary key (id)
);

create table precision_recall_dashboard (
    id bigserial not null,
    execution_name varchar(1000),
    precision_avg_prob float8,
    precision_filter float8,
    recall_avg_prob float8,
    execution_id int8,
    run_id int8,
    primary key (id)
);

create table roc_data (
    id bigserial not null,
    avg_prob float8,
    gold int4,
    max_precision float8,
    model int4,
    model_set varchar(1000),
    model_total int4,
    previous_precision float8,
    tp int4,
    run_id int8,
    primary key (id)
);

create table roc_tcc (
    id bigserial not null,
    doc_pr float8,
    doc_rec float8,
    fn int4,
    fp int4,
    model_score float8,
    tp int4,
    execution_id int8,
    primary key (id)
);

create table run (
    id int8 not null,
    name varchar(255),
    execution_id int8,
    primary key (id)
);

create table sequence (
    id int8 not null,
    probability float8,
    token_count int8,
    document_id int8,
    primary key (id)
);

create table span (
    id int8 not null,
    matched boolean not null,
    span_class varchar(255),
    type varchar(255) not null,
    sequence_id int8 not null,
    primary key (id)
);

create table span_sum (
    precision1 float8,
    recall float8,
    run_id int8 not null,
    primary key (run_id)
);

create table sum_tag (
    id bigserial not null,
    gold int4,
    gold_label varchar(255),
    model int4,
    true_positive int4,
    type varchar(15) default 'Default' not null,
    run_id int8,
    primary key (id)
);

create table tcc_entity (
    gold boolean,
    model float8,
    sequence_id int8 not null,
    execution_id int8,
    run_id int8,
    primary key (sequence_id)
);

create table threshold (
    id int8 not null,
    accuracy float8,
    score float8 not null,
    field_id int8 not null,
    point_id int8 not null,
    primary key (id)
);

create table token (
    id int8 not null,
    gold_label varchar(255),
    gold_suffix char(1),
    model_label varchar(255),
    model_suffix char(1),
    normalized_token varchar(255),
    probability float8,
    token varchar(255),
    gold_span_id int8,
    model_span_id int8,
    sequence_id int8,
    primary key (id)
);

create index confusion_matrix_model_set_idx on confusion_matrix (model_set);

create index confusion_matrix_run_id_idx on confusion_matrix (run_id);

create index document_execution_id_idx on document (execution_id);

create index document_run_id_idx on document (run_id);

alter table document add constraint uk_document_1 unique (document_uuid, execution_id, run_id);

create index document_tokens_document_id_idx on document_tokens (document_id);

create index document_tokens_model_set_idx on document_tokens (model_set);

create index document_tokens_avg_probability_idx on document_tokens (avg_probability);

alter table exec_group add constraint uk_exec_group_1 unique (group_name);

alter table execution add constraint uk_execution_1 unique (execution_name, group_id);

alter table execution add constraint uk_execution_2 unique (group_id, common_name, step_number);

create index extractors_execution_id on extractors (execution_id);

create index roc_data_model_set_idx on roc_data (model_set);

create index roc_data_avg_prob_idx on roc_data (avg_prob);

create index roc_data_run_id_idx on roc_data (run_id);

create index sequence_document_id_idx on sequence (document_id);

create index span_type_idx on span (type);

create index span_sequence_id_idx on span (sequence_id);

create index token_gold_label_idx on token (gold_label);

create index token_model_label_idx on token (model_label);

create index token_sequence_id_idx on token (sequence_id);

alter table confusion_matrix add constraint fk_confusion_matrix_run_id foreign key (run_id) references run;

alter table document add constraint fk_document_execution_id foreign key (execution_id) references execution;

alter table document add constraint fk_document_run_id foreign key (run_id) references run;

alter table document_accuracy add constraint fk_document_accuracy_exec_id foreign key (exec_id) references execution;

alter table document_result add constraint fk_document_result_execution_id foreign key (execution_id) references execution;

alter table document_tokens add constraint fk_document_tokens_document_id foreign key (document_id) references document;

alter table execution add constraint fk_execution_group_id foreign key (group_id) references exec_group;

alter table experiment_comparison_data add constraint fk_experiment_comparison_data_execution_id foreign key (execution_id) references execution;

alter table extractors add constraint fk_extractors_execution_id foreign key (execution_id) references execution;

alter table field add constraint fk_field_execution_id foreign key (execution_id) references execution;

alter table field_accuracy add constraint fk_field_accuracy_field_id foreign key (field_id) references field;

alter table field_result add constraint fk_field_result_document_result_id foreign key (document_result_id) references document_result;

alter table field_result add constraint fk_field_result_field_id foreign key (field_id) references field;

alter table field_result_score add constraint fk_field_result_score_field_result_id foreign key (field_result_id) references field_result;

alter table filter_experiment add constraint fk_filter_experiment_exec_id foreign key (exec_id) references execution;

alter table point add constraint fk_point_execution_id foreign key (execution_id) references execution;

alter table pr_field_point add constraint fk_pr_field_point_execution_id foreign key (execution_id) references execution;

alter table pr_field_point add constraint fk_pr_field_point_field_run_id foreign key (field_run_id) references pr_field_run;

alter table pr_field_run add constraint fk_pr_field_run_field_id foreign key (field_id) references field;

alter table precision_recall_dashboard add constraint fk_precision_recall_dashboard_execution_id foreign key (execution_id) references execution;

alter table precision_recall_dashboard add constraint fk_precision_recall_dashboard_run_id foreign key (run_id) references run;

alter table roc_data add constraint fk_roc_data_run_id foreign key (run_id) references run;

alter table roc_tcc add constraint fk_roc_tcc_execution_id foreign key (execution_id) references execution;

alter table run add constraint fk_run_execution_id foreign key (execution_id) references execution;

alter table sequence add constraint fk_sequence_document_id foreign key (document_id) references document;

alter table span add constraint fk_span_sequence_id foreign key (sequence_id) references sequence;

alter table span_sum add constraint fk_span_sum_run_id foreign key (run_id) references run;

alter table sum_tag add constraint fk_sum_tag_run_id foreign key (run_id) references run;

alter table tcc_entity add constraint fk_tcc_entity_sequence_id foreign key (sequence_id) references sequence;

alter table tcc_entity add constraint fk_tcc_entity_execution_id foreign key (execution_id) references execution;

alter table tcc_entity add constraint fk_tcc_entity_run_id foreign key (run_id) references run;

alter table threshold add constraint fk_threshold_field_id foreign key (field_id) references field;

alter table threshold add constraint fk_threshold_point_id foreign key (point_id) references point;

alter table token add constraint fk_token_gold_span_id foreign key (gold_span_id) references span;

alter table token add constraint fk_token_model_span_id foreign key (model_span_id) references span;

alter table token add constraint fk_token_sequence_id foreign key (sequence_id) references sequence;

create table change_log_history (
    id varchar(255) not null,
    author varchar(255) not null,
    filename varchar(255) not null,
    revision int4 not null,
    check_sum varchar(255)
);
