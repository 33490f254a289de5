/*
 * Defines the dotted string keys that name cluster job types. Each nested class holds a private
 * PREFIX that extends its enclosing one, so the keys read like "train.pre-eval.train" or
 * "extract.root". HypermodelUtils puts CLUSTER_JOB_PARAMS_PREFIX in front of a key and a suffix to
 * form a parameter name.
 */
package com.dorsadex.vds.composer.job;

public class ClusterJobType {
    /**
     * Put in front of a job key and a suffix, for example "cluster.job." + "extract.root" +
     * ".max-instances".
     */
    public static final String CLUSTER_JOB_PARAMS_PREFIX = "cluster.job.";

    public static class Train {
        private static final String PREFIX = "train.";
        public static final String ROOT = PREFIX + "root";

        public static class Hpo {
            /**
             * Must be qualified as Train.PREFIX, because inside this class an unqualified PREFIX
             * would refer to the field being declared.
             */
            private static final String PREFIX = Train.PREFIX + "hpo.";
        }

        public static class PreEval {
            /**
             * Resolves to "train.pre-eval.", so EVALUATE below is "train.pre-eval.evaluate".
             */
            private static final String PREFIX = Train.PREFIX + "pre-eval.";
            public static final String FAST_EXTRACT_FEATURES = PREFIX + "fast-extract-fe";
            public static final String EXTRACT_FEATURES = PREFIX + "extract-fe";
            public static final String AGGREGATE_FEATURES = PREFIX + "aggregate-fe";
            public static final String TRAIN = PREFIX + "train";
            public static final String EVALUATE = PREFIX + "evaluate";
        }

        public static class FullEval {
            private static final String PREFIX = Train.PREFIX + "full-eval.";
            public static final String SELECT_FEATURES = PREFIX + "select-fe";
            public static final String EXTRACT_FEATURES = PREFIX + "extract-fe";
            public static final String FAST_EXTRACT_FEATURES = PREFIX + "fast-extract-fe";
            public static final String AGGREGATE_FEATURES = PREFIX + "aggregate-fe";
            public static final String TRAIN = PREFIX + "train";
            public static final String EVALUATE = PREFIX + "evaluate";
        }

        public static class FullTrain {
            /**
             * Unlike the two eval groups, this group has no EVALUATE key.
             */
            private static final String PREFIX = Train.PREFIX + "full-train.";
            public static final String SELECT_FEATURES = PREFIX + "select-fe";
            public static final String EXTRACT_FEATURES = PREFIX + "extract-fe";
            public static final String FAST_EXTRACT_FEATURES = PREFIX + "fast-extract-fe";
            public static final String AGGREGATE_FEATURES = PREFIX + "aggregate-fe";
            public static final String TRAIN = PREFIX + "train";
        }
    }

    public static class Extract {
        private static final String PREFIX = "extract.";
        public static final String ROOT = PREFIX + "root";
    }
}
