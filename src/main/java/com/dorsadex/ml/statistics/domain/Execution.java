/*
 * Maps one row of the execution table: a named execution inside an ExecGroup, with parse type,
 * pipeline, model type, upload and execution dates, step number, training time, and the status of
 * its advanced calibration. Two unique constraints hold within each group. Execution names do not
 * repeat, and each common name takes each step number at most once, so executions that share a
 * common name form numbered steps. Documents, runs and extractors refer back to an execution
 * through their own foreign keys.
 */
package com.dorsadex.ml.statistics.domain;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

/**
 * This class is the main class for the execution.
 * List of available execution methods:
 * <ol>
 * <li>Getters and Setters methods for all fields.</li>
 * </ol>
 *
 */
@Entity(name = "execution")
@Table(
        uniqueConstraints = {
                @UniqueConstraint(columnNames = {"execution_name", "group_id"}),
                @UniqueConstraint(columnNames = {"group_id", "common_name", "step_number"})
        }
)
public class Execution implements Serializable {

    // Ids come from a JPA generator table, so the id is null until the entity is persisted.
    @Id
    @GeneratedValue(strategy = GenerationType.TABLE)
    private Long id;

    @Column(name = "execution_name")
    private String executionName;

    // Paired with group and step number in a unique constraint. For example, two executions in
    // group 1 with the same common name may be steps 1 and 2, but not both step 1.
    @Column(name = "common_name")
    private String commonName;

    @JoinColumn(name = "group_id")
    @ManyToOne
    private ExecGroup group;

    @Column(name = "parse_type")
    private String parseType;

    @Column(name = "pipeline")
    private String  pipeline;

    @Column(name = "upload_date")
    private Date uploadDate;

    @Column(name = "execution_date")
    private Date executionDate;

    @Column(name = "model_type")
    private String modelType;

    // As a primitive int, an unset step number is 0 rather than null, which satisfies nullable =
    // false. Two such executions with the same group and common name would both be step 0 and
    // collide on the unique constraint.
    @Column(name = "step_number", nullable = false)
    private int stepNumber;

    // Primitive, so it reads 0 when never set rather than null.
    @Column(name = "training_time")
    private int trainingTime;

    // Stored as the constant's name, so reordering the enum leaves stored rows valid but renaming
    // a constant does not. New instances start as NOT_SUPPORTED, while rows loaded from the
    // database take whatever the column holds.
    @Column(name = "advanced_calibration_calculation_status")
    @Enumerated(EnumType.STRING)
    private AdvancedCalibrationCalculationStatus advancedCalibrationStatus = AdvancedCalibrationCalculationStatus.NOT_SUPPORTED;

    public Long getId() {
        return id;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public String getExecutionName() {
        return executionName;
    }

    public void setExecutionName(final String executionName) {
        this.executionName = executionName;
    }

    public ExecGroup getGroup() {
        return group;
    }

    public void setGroup(final ExecGroup group) {
        this.group = group;
    }

    public String getParseType() {
        return parseType;
    }

    public void setParseType(final String parseType) {
        this.parseType = parseType;
    }

    public String getPipeline() {
        return pipeline;
    }

    public void setPipeline(final String pipeline) {
        this.pipeline = pipeline;
    }

    public Date getUploadDate() {
        return uploadDate;
    }

    public void setUploadDate(final Date uploadDate) {
        this.uploadDate = uploadDate;
    }

    public Date getExecutionDate() {
        return executionDate;
    }

    public void setExecutionDate(final Date executionDate) {
        this.executionDate = executionDate;
    }

    // Prints only id, name, group, parse type and the two dates, leaving out the other fields. The
    // group is rendered through its own toString.
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Execution{");
        sb.append("id=").append(id);
        sb.append(", executionName='").append(executionName).append('\'');
        sb.append(", group=").append(group);
        sb.append(", parseType='").append(parseType).append('\'');
        sb.append(", uploadDate=").append(uploadDate);
        sb.append(", executionDate=").append(executionDate);
        sb.append('}');
        return sb.toString();
    }

    public String getCommonName() {
        return commonName;
    }

    public void setCommonName(String commonName) {
        this.commonName = commonName;
    }

    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    public int getStepNumber() {
        return stepNumber;
    }

    public void setStepNumber(int stepNumber) {
        this.stepNumber = stepNumber;
    }

    public int getTrainingTime() {
        return trainingTime;
    }

    public void setTrainingTime(int trainingTime) {
        this.trainingTime = trainingTime;
    }

    public AdvancedCalibrationCalculationStatus getAdvancedCalibrationStatus() {
        return advancedCalibrationStatus;
    }

    public void setAdvancedCalibrationStatus(AdvancedCalibrationCalculationStatus advancedCalibrationStatus) {
        this.advancedCalibrationStatus = advancedCalibrationStatus;
    }
}
