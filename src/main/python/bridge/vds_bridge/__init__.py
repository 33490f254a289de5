"""Python side of the automl python bridge (com.dorsadex.automl.ml.bridge.python)."""
