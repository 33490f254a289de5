/*
 * Extends ExtendedModelInfo with a list of class labels. ClassificationBuilder collects the labels
 * along with the inherited settings and hands itself to the private constructor.
 */
package com.dorsadex.nlp.uima.workflow.task.info;

import com.dorsadex.vds.sdk.nlp.component.info.ExtendedModelInfo;

import java.util.List;

public class ClassificationExtendedModelInfo extends ExtendedModelInfo {

    private List<String> labels;

    private ClassificationExtendedModelInfo(ClassificationBuilder builder) {
        super(builder);
        // The builder's list reference is kept as is, so later changes to the caller's list show
        // through the getter.
        this.labels = builder.labels;
    }

    public List<String> getLabels() {
        return labels;
    }


    public static class ClassificationBuilder extends ExtendedModelInfo.Builder<ClassificationBuilder> {

        private List<String> labels;

        public ClassificationBuilder labels(List<String> labels) {
            this.labels = labels;
            return this;
        }

        @Override
        public ClassificationExtendedModelInfo build() {
            return new ClassificationExtendedModelInfo(this);
        }
    }
}
