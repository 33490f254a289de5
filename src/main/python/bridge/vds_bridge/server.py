"""Bridge server: reads the config written by BasePythonBridge, then answers one line per request
on stdin with one line on stdout.

A line is uid/type/codec/data; codec is "" (plain), "json", "svm" or "vw", and only data may
contain "/". Replies are typed "ok" or "error" (data: the error text). Logging goes to stderr, one
record a line (newlines sent as NUL), where ProcessIPC picks it up.
"""
import argparse
import json
import logging
import os
import resource
import sys
import tarfile

from vds_bridge import classifier, plugin

logger = logging.getLogger("bridge")

OK = "ok"
ERROR = "error"
DELIMITER = "/"


class OneLineFormatter(logging.Formatter):
    def format(self, record):
        return super().format(record).replace("\n", "\0")


def setup_logging(general):
    handler = logging.StreamHandler(sys.stderr)
    handler.setFormatter(OneLineFormatter("%(levelname)s %(name)s: %(message)s"))
    handlers = [handler]
    if general.get("log_path"):
        handlers.append(logging.FileHandler(general["log_path"]))
    logging.basicConfig(level=logging.DEBUG if general.get("debug") else logging.INFO, handlers=handlers)


def setup_libs(libs):
    """Puts the model packages on sys.path and extracts the dependency archives."""
    deps = libs.get("deps") or {}
    extract_path = deps.get("extract_path")
    install_path = deps.get("install_path")
    for path in deps.get("path") or []:
        if extract_path and os.path.getsize(path) > 0:
            with tarfile.open(path) as archive:
                archive.extractall(extract_path)
    for path in [install_path, extract_path] + list(libs.get("sys.path") or []):
        if path and path not in sys.path:
            sys.path.insert(0, path)


def apply_limits(limits):
    """Limits of a command (cpu seconds, memory in MB), where set."""
    mb = 1024 * 1024
    for key, limit, scale in (("max_cpu_seconds", resource.RLIMIT_CPU, 1),
                              ("max_rss", resource.RLIMIT_RSS, mb),
                              ("max_heap", resource.RLIMIT_DATA, mb),
                              ("max_stack", resource.RLIMIT_STACK, mb)):
        if limits and limits.get(key) is not None:
            value = int(limits[key] * scale)
            resource.setrlimit(limit, (value, resource.getrlimit(limit)[1]))


class Server:
    def __init__(self, config):
        server = config.get("server") or {}
        self.server_type = server.get("type") or "generic"
        self.params = server.get("params")
        self.handler = None

    def handle(self, message_type, codec, data):
        """Returns (codec, data) of the reply, or raises."""
        if message_type in ("open", "close", "stop"):
            if message_type == "close" and self.handler is not None:
                self.handler.close()
                self.handler = None
            return "", ""
        if codec == "json":
            data = json.loads(data)
            apply_limits(data.get("limits"))
        if self.handler is None:
            if self.server_type == "generic":
                self.handler = classifier.ClassifierHandler()
            else:
                self.handler = plugin.PluginHandler(self.server_type, self.params)
        return self.handler.handle(message_type, codec, data)


def serve(server, stdin, stdout):
    for line in stdin:
        line = line.rstrip("\n")
        if not line:
            continue
        parts = line.split(DELIMITER, 3)
        while len(parts) < 4:
            parts.append("")
        uid, message_type, codec, data = parts
        try:
            reply_codec, reply_data = server.handle(message_type, codec, data)
            reply = DELIMITER.join((uid, OK, reply_codec, reply_data))
        except Exception as e:
            logger.exception("Failed to process message %s (uid %s)", message_type, uid)
            reply = DELIMITER.join((uid, ERROR, "", " ".join(str(e).split())))
        stdout.write(reply + "\n")
        stdout.flush()
        if message_type == "stop":
            break


def main(args):
    parser = argparse.ArgumentParser(prog="bridge.pyz")
    commands = parser.add_subparsers(dest="command", required=True)
    server_parser = commands.add_parser("server", help="run the bridge server over stdin/stdout")
    server_parser.add_argument("-cp", "--config-path", required=True, help="server.json written by the java side")
    options = parser.parse_args(args)

    with open(options.config_path) as f:
        config = json.load(f)
    setup_logging(config.get("general") or {})
    transport = (config.get("transport") or {}).get("type") or "std"
    if transport != "std":
        logger.error("Unsupported transport: %s", transport)
        return 2
    setup_libs(config.get("ml.libs") or {})
    logger.info("Bridge server started: type %s", (config.get("server") or {}).get("type"))
    serve(Server(config), sys.stdin, sys.stdout)
    return 0
