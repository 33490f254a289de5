package com.dorsadex.automl.ml.bridge.python.commands;

import java.util.Optional;

/**
 * Unified python command interface.
 */
public interface PythonCommand {

  <R> Optional<R> execute();
}
