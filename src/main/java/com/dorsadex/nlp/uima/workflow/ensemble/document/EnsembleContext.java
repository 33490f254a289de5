/*
 * Records the role a document plays in an ensemble run: sub-model, primary model and execution
 * flags, plus a string of sub-model results. Values are fixed when the builder runs, and are
 * exposed only through getters, with no setters.
 */
package com.dorsadex.nlp.uima.workflow.ensemble.document;

public class EnsembleContext {
    private boolean isSubModel;
    private boolean isPrimaryModel;
    private boolean isExecution;

    /**
     * Copied unchanged from the builder. It stays null when subModelsResults is never called.
     */
    private String subModelsResults;

    private EnsembleContext(Builder builder) {
        isSubModel = builder.isSubModel;
        isPrimaryModel = builder.isPrimaryModel;
        isExecution = builder.isExecution;
        subModelsResults = builder.subModelsResults;
    }

    public boolean isSubModel() {
        return isSubModel;
    }

    public boolean isPrimaryModel() {
        return isPrimaryModel;
    }

    public boolean isExecution() {
        return isExecution;
    }

    public String getSubModelsResults() {
        return subModelsResults;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * Unset flags keep Java's default of false. A builder with no calls yields a context where
         * every predicate returns false and the results string is null.
         */
        private boolean isSubModel;
        private boolean isPrimaryModel;
        private boolean isExecution;

        private String subModelsResults;

        private Builder() { }

        public Builder isSubModel(boolean isSubModel) {
            this.isSubModel = isSubModel;
            return this;
        }

        public Builder isPrimaryModel(boolean isPrimaryModel) {
            this.isPrimaryModel = isPrimaryModel;
            return this;
        }

        public Builder isExecution(boolean isExecution) {
            this.isExecution = isExecution;
            return this;
        }

        public Builder subModelsResults(String subModelsResults) {
            this.subModelsResults = subModelsResults;
            return this;
        }

        public EnsembleContext build() {
            return new EnsembleContext(this);
        }
    }
}
