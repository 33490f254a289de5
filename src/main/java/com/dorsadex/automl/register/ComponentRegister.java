/*
 * Stores components as JSON files in one directory, each named by its content-derived id from
 * ComponentRegisterUtils, and loads them back by id. add and find resolve the same file name for
 * an id, so any id returned by add can be passed to find.
 */
package com.dorsadex.automl.register;

import com.dorsadex.nlp.uima.util.JsonSerializationUtil;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

public class ComponentRegister {
  private Path path;

  public ComponentRegister(Path path) {
    this.path = path;
  }

  public String add(Object component) {
    try {
      String json = JsonSerializationUtil.writeObjectToString(component);

      String id = ComponentRegisterUtils.generateId(component, json);
      // This local path shadows the directory field.
      Path path = this.path.resolve(ComponentRegisterUtils.createFileName(id));

      // Identical JSON maps to the same id and file, so an existing file is left untouched and add
      // still returns its id.
      if(Files.notExists(path)) {
        Files.write(path, json.getBytes(StandardCharsets.UTF_8));
      }

      return id;

    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public <T> Optional<T> find(String id) {
    Path path = this.path.resolve(ComponentRegisterUtils.createFileName(id));
    // Files.notExists is false when existence cannot be determined. In that case the read is still
    // attempted, and its IOException surfaces unchecked.
    if(Files.notExists(path)) {
      return Optional.empty();
    }

    try {
      return Optional.of(JsonSerializationUtil.readObject(path.toFile()));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
