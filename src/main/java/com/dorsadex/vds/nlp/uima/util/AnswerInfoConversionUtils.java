/*
 * Converts answer descriptions into FieldInfo trees, either one object at a time or as a JSON
 * array to JSON array. answersJsonToFieldsJson reads the array with the shared GsonUtils.GSON
 * instance into AnswerInfo objects. It passes each one to answerInfoToFieldInfo, which walks
 * subAnswers recursively, and then writes the resulting FieldInfo list back out with the same Gson
 * instance. AnswerInfo.Builder is the in-code way to assemble answer trees: it fills in defaults,
 * stores AnswerType constant names as the answerType string, and links each child to its parent's
 * code.
 */
package com.dorsadex.vds.nlp.uima.util;

import com.google.gson.reflect.TypeToken;
import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldType;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

public final class AnswerInfoConversionUtils {

    /**
     * Gson needs the full generic type here; with a bare List class the elements would not be read
     * as AnswerInfo objects.
     */
    private final static Type ANSWER_LIST_TYPE = new TypeToken<List<AnswerInfo>>() {} .getType();

    private AnswerInfoConversionUtils() {}

    /**
     * Builds one FieldInfo from one answer, descending depth-first into subAnswers so the returned
     * tree matches the answer tree's shape and child order.
     */
    public static FieldInfo answerInfoToFieldInfo(AnswerInfo answerInfo) {
        FieldType answerType;
        try {
            // The type string is matched against FieldType constant names exactly, so a value such
            // as "FREE_TEXT" maps directly and "free_text" or "FOO" falls into the catch and
            // becomes UNKNOWN.
            answerType = FieldType.valueOf(answerInfo.getAnswerType());
        } catch (IllegalArgumentException e) {
            answerType = FieldType.UNKNOWN;
        }

        // The answer code becomes the field's code, and a null properties map is replaced by an
        // empty one so every built field carries a map.
        FieldInfo.Builder fieldInfoBuilder = new FieldInfo.Builder(answerInfo.getAnswerCode())
                .type(answerType)
                .required(answerInfo.isRequired())
                .multiValue(answerInfo.isMultiValue())
                .properties(answerInfo.getProperties()!=null? answerInfo.getProperties() :new HashMap<>());

        // A null or empty subAnswers list adds no children, so leaves come out childless.
        if(!CollectionUtils.isEmpty(answerInfo.getSubAnswers())) {
            answerInfo.getSubAnswers().forEach(child -> fieldInfoBuilder.child(answerInfoToFieldInfo(child)));
        }

        return fieldInfoBuilder.build();
    }

    /**
     * Example: "[]" parses to an empty list and comes back as "[]", while a two-element array
     * yields two top-level fields, each with its own nested children.
     */
    public static String answersJsonToFieldsJson(String answersJson){

        List<AnswerInfo> answers = GsonUtils.GSON.fromJson(answersJson, ANSWER_LIST_TYPE);

        List<FieldInfo> fields = answers
                .stream()
                .map(answer -> AnswerInfoConversionUtils.answerInfoToFieldInfo(answer))
                .collect(Collectors.toList());

        return GsonUtils.GSON.toJson(fields);
    }

    /**
     * Gson-readable tree node for one answer, where parentAnswer is filled only by
     * Builder.subAnswer and is not carried over into FieldInfo by answerInfoToFieldInfo.
     */
    static class AnswerInfo {

        private String parentAnswer;
        private String answerCode;
        private String answerType;
        private boolean required;
        private List<AnswerInfo> subAnswers;
        private boolean multiValue;
        private Map<String, String> properties;

        /**
         * The given list and map are stored as the same instances, so later changes made through
         * them show up in this answer.
         */
        public AnswerInfo(String answerCode, String answerType, boolean required, boolean multiValue,
                          List<AnswerInfo> subAnswers, Map<String, String> properties) {
            this.answerCode = answerCode;
            this.answerType = answerType;
            this.required = required;
            this.subAnswers = subAnswers;
            this.multiValue = multiValue;
            this.properties = properties;
        }

        /**
         * Shorter constructors delegate here or to the full one with fresh mutable empty
         * collections, so children and properties can be added afterwards.
         */
        public AnswerInfo(String answerCode, String answerType, boolean required, boolean multiValue) {
            this(answerCode, answerType, required, multiValue, new ArrayList<>(), new HashMap<>());
        }

        public AnswerInfo(String answerCode, String answerType, boolean required) {
            this(answerCode, answerType, required, false, new ArrayList<>(), new HashMap<>());
        }

        public AnswerInfo(String answerCode, String answerType, boolean required, List<AnswerInfo> subAnswers) {
            this(answerCode, answerType, required, false, subAnswers, new HashMap<>());
        }

        public String getParentAnswer() {
            return parentAnswer;
        }

        public void setParentAnswer(String parentAnswer) {
            this.parentAnswer = parentAnswer;
        }

        public String getAnswerCode() {
            return answerCode;
        }

        public void setAnswerCode(String answerCode) {
            this.answerCode = answerCode;
        }

        public String getAnswerType() {
            return answerType;
        }

        public void setAnswerType(String answerType) {
            this.answerType = answerType;
        }

        public boolean isRequired() {
            return required;
        }

        public void setRequired(boolean required) {
            this.required = required;
        }

        public boolean isMultiValue() {
            return multiValue;
        }

        public void setMultiValue(boolean multiValue) {
            this.multiValue = multiValue;
        }

        public List<AnswerInfo> getSubAnswers() {
            return subAnswers;
        }

        public void setSubAnswers(List<AnswerInfo> subAnswers) {
            this.subAnswers = subAnswers;
        }

        public Map<String, String> getProperties() {
            return properties;
        }

        public void setProperties(Map<String, String> properties) {
            this.properties = properties;
        }

        @Override
        public String toString() {
            // Only the code is shown, which keeps logs short even for deep trees.
            return "AnswerInfo [answerCode=" + answerCode + "]";
        }

        /**
         * Fluent builder whose defaults are type FREE_TEXT, required true, multiValue false, and
         * no children or properties.
         */
        public static final class Builder {
            private String code;
            private AnswerType type = AnswerType.FREE_TEXT;
            private boolean required = true;
            private boolean multiValue = false;
            private List<AnswerInfo> subAnswers = new ArrayList<>();
            private Map<String, String> properties = new HashMap<>();

            public Builder(String code) {
                this.code = code;
            }

            public final Builder type(AnswerType type) {
                this.type = type;
                return this;
            }

            public final Builder required(boolean required) {
                this.required = required;
                return this;
            }

            public final Builder multiValue(boolean multiValue){
                this.multiValue = multiValue;
                return this;
            }

            /**
             * The passed child is changed in place: its multiValue is forced to true whatever it
             * was built with, and its parentAnswer is set to this builder's code.
             */
            public final Builder subAnswer(AnswerInfo subanswer) {
                subanswer.multiValue = true;
                this.subAnswers.add(subanswer);
                subanswer.setParentAnswer(this.code);
                return this;
            }

            public final Builder properties (Map<String, String> properties){
                // Entries are merged into the builder's own map, so repeated calls accumulate and
                // a later value for the same key replaces an earlier one.
                this.properties.putAll(properties);
                return this;
            }


            /**
             * The type enum is stored by name, which answerInfoToFieldInfo later matches against
             * FieldType.
             */
            public final AnswerInfo build() {
                AnswerInfo answerInfo = new AnswerInfo(code, type.name(), required, multiValue);
                // When children or properties exist, the builder's own list and map instances are
                // handed to the answer, so a later subAnswer or properties call on the same
                // builder also changes answers it already built.
                if (!subAnswers.isEmpty()) {
                    answerInfo.setSubAnswers(subAnswers);
                }
                if(!properties.isEmpty()){
                    answerInfo.setProperties(properties);
                }

                return answerInfo;
            }
        }

    }

    /**
     * Constant names become answerType strings through the builder; a name without an equally
     * named FieldType constant converts to UNKNOWN.
     */
    enum AnswerType {
        ACCOUNT
                , ACCOUNT_NUMBER
                , ADDRESS
                , CALENDAR
                , COMPANY
                , COUNTRY
                , CURRENCY
                , CUSIP
                , DATE
                , DATE_TIME
                , DAYSOFWEEK
                , EMAIL
                , FILE
                , FREE_TEXT
                , GROUP
                , IBAN
                , ID
                , INFO_EXTRACTION
                , INVOICE_ADDRESS
                , INVOICE_DATE
                , INVOICE_NUMBER
                , INVOICE_TYPE
                , LABEL
                , LONG_TEXT
                , MASKED_TEXT
                , NUMBER
                , PASSWORD
                , RANK
                , PERCENT
                , PERSON
                , PHONE
                , PRICE
                , RECEIVER
                , REQUESTER
                , RICH_TEXT
                , SELECT_DATE
                , SELECT_ITEM
                , SELECT_MULTI
                , SELECT_ONE
                , SPELLCHECK_TEXTAREA
                , SWIFT
                , SWIFT_BIC
                , TAGS
                , TAX_AMOUNT
                , TEXT_LIMITATION_AREA
                , TIME
                , TOTAL_AMOUNT
                , UPC_CODE
                , URL
                , VENDOR
                , WEEK_SCHEDULE
                , ZIP
                , ZIP_CODE
    }

}
