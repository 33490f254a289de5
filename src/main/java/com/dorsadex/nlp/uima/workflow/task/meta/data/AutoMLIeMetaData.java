/*
 * Holds the information-extraction fields of a metadata record on top of the generic base record,
 * with setters that return this so a record can be built in one chain. equals and hashCode combine
 * the base class result with dataValue, foldName, dataCode and tabNumber. fieldType is stored but
 * takes no part in equality, hashing or toString.
 */
package com.dorsadex.nlp.uima.workflow.task.meta.data;

import com.google.common.base.MoreObjects;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldType;

import java.util.Objects;

public class AutoMLIeMetaData extends AutoMLMetaData<AutoMLIeMetaData> {
    private String dataValue;
    private String foldName;
    private FieldType fieldType;
    private String dataCode;
    private String tabNumber;

    public AutoMLIeMetaData setDataValue(String dataValue) {
        this.dataValue = dataValue;
        return this;
    }

    public String getDataValue() {
        return dataValue;
    }

    public String getFoldName() {
        return foldName;
    }

    public FieldType getFieldType() {
        return fieldType;
    }

    public AutoMLIeMetaData setFieldType(FieldType fieldType) {
        this.fieldType = fieldType;
        return this;
    }

    public AutoMLIeMetaData setFoldName(String foldName) {
        this.foldName = foldName;
        return this;
    }

    public String getDataCode() {
        return dataCode;
    }

    public AutoMLIeMetaData setDataCode(String dataCode) {
        this.dataCode = dataCode;
        return this;
    }

    public String getTabNumber() {
        return tabNumber;
    }

    public AutoMLIeMetaData setTabNumber(String tabNumber) {
        this.tabNumber = tabNumber;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because getClass is compared, an instance of any subclass never equals a plain instance,
        // even when every field matches.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        AutoMLIeMetaData that = (AutoMLIeMetaData) o;
        return Objects.equals(dataValue, that.dataValue) &&
                Objects.equals(foldName, that.foldName) &&
                Objects.equals(dataCode, that.dataCode) &&
                Objects.equals(tabNumber, that.tabNumber);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, plus the base hash, so equal records hash
        // alike.
        return Objects.hash(super.hashCode(), dataValue, foldName, dataCode, tabNumber);
    }

    @Override
    public String toString() {
        // The base class text is nested under the super key.
        return MoreObjects.toStringHelper(this)
                .add("dataValue", dataValue)
                .add("foldName", foldName)
                .add("dataCode", dataCode)
                .add("tabNumber", tabNumber)
                .add("super", super.toString())
                .toString();
    }
}
