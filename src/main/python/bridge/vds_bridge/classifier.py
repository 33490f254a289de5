"""Generic classifier server: fits scikit-learn models on SVM-light files and scores records.

Messages (see the java commands in ...bridge.python.commands.classify):
  fit           json: model.name, model.init_params (estimator arguments),
                context.load (path, zero_based), context.serialize (path, format)
  init_predict  json: context.serialize (path, format)
  predict       svm:  one line "label index:value ..."; reply json: scores, one a class, in the
                order of the sorted class labels
"""
import json
import logging
import pickle

import numpy as np
from scipy.sparse import csr_matrix

logger = logging.getLogger("bridge.classifier")


def _estimators():
    from sklearn.linear_model import LogisticRegression
    from sklearn.svm import LinearSVC
    from sklearn.tree import DecisionTreeClassifier
    return {
        "logistic_regression": LogisticRegression,
        "decision_tree": DecisionTreeClassifier,
        "linear_svc": LinearSVC,
    }


def save(state, path, serialize_format):
    if serialize_format == "joblib":
        import joblib
        joblib.dump(state, path)
    else:
        with open(path, "wb") as f:
            pickle.dump(state, f)


def load(path, serialize_format):
    if serialize_format == "joblib":
        import joblib
        return joblib.load(path)
    with open(path, "rb") as f:
        return pickle.load(f)


def parse_svm_line(line, zero_based, n_features):
    """One SVM-light line as a 1 x n_features row; indexes beyond the trained ones are dropped."""
    columns, values = [], []
    for token in line.split()[1:]:
        index, value = token.split(":")
        column = int(index) - (0 if zero_based else 1)
        if 0 <= column < n_features:
            columns.append(column)
            values.append(float(value))
    return csr_matrix((values, ([0] * len(columns), columns)), shape=(1, n_features))


class ClassifierHandler:
    def __init__(self):
        self.state = None

    def handle(self, message_type, codec, data):
        if message_type == "fit":
            self.fit(data)
            return "", ""
        if message_type == "init_predict":
            serialize = data["context"]["serialize"]
            self.state = load(serialize["path"], serialize.get("format"))
            return "", ""
        if message_type == "predict":
            return "json", json.dumps(self.predict(data))
        raise ValueError("Unsupported message for a classifier: %s" % message_type)

    def fit(self, config):
        from sklearn.datasets import load_svmlight_file
        model = config["model"]
        context = config["context"]
        estimators = _estimators()
        if model["name"] not in estimators:
            raise ValueError("Unknown model: %s (known: %s)" % (model["name"], ", ".join(sorted(estimators))))
        load_config = context["load"]
        zero_based = bool(load_config.get("zero_based"))
        x, y = load_svmlight_file(load_config["path"], zero_based=zero_based)
        estimator = estimators[model["name"]](**(model.get("init_params") or {}))
        logger.info("Fit %s on %d records, %d features", model["name"], x.shape[0], x.shape[1])
        estimator.fit(x, y)
        self.state = {"estimator": estimator, "n_features": x.shape[1], "zero_based": zero_based}
        serialize = context["serialize"]
        save(self.state, serialize["path"], serialize.get("format"))

    def predict(self, line):
        if self.state is None:
            raise ValueError("Model is not loaded: send init_predict first")
        estimator = self.state["estimator"]
        row = parse_svm_line(line, self.state["zero_based"], self.state["n_features"])
        if hasattr(estimator, "predict_proba"):
            scores = estimator.predict_proba(row)[0]
        else:
            scores = np.ravel(estimator.decision_function(row))
            if len(estimator.classes_) == 2:
                # one decision value, positive for the second class
                scores = [-scores[0], scores[0]]
        return [float(score) for score in scores]

    def close(self):
        self.state = None
