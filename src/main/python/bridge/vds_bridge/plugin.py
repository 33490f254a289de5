"""Pipeline, features extractor and image servers: the work is done by the model's own python
package (put on sys.path from the bridge's pkgResources). The module named by model.name is
imported and the function named as the message type (fit, generate, init_predict, predict,
init_extract, extract, init_process, process) is called with the request configuration; what it
returns is the JSON reply.
"""
import importlib
import json
import logging

logger = logging.getLogger("bridge.plugin")

MESSAGES = {
    "pipeline": ("fit", "generate", "init_predict", "predict"),
    "features_extractor": ("init_extract", "extract"),
    "image": ("init_process", "process"),
}


class PluginHandler:
    def __init__(self, server_type, params):
        if server_type not in MESSAGES:
            raise ValueError("Unknown server type: %s" % server_type)
        self.server_type = server_type
        self.params = params
        self.module = None

    def handle(self, message_type, codec, data):
        if message_type not in MESSAGES[self.server_type]:
            raise ValueError("Unsupported message for a %s server: %s" % (self.server_type, message_type))
        if self.module is None:
            name = data["model"]["name"]
            logger.info("Load model module %s", name)
            self.module = importlib.import_module(name)
        result = getattr(self.module, message_type)(data)
        return "json", json.dumps(result if result is not None else {})

    def close(self):
        if self.module is not None and hasattr(self.module, "close"):
            self.module.close()
        self.module = None
