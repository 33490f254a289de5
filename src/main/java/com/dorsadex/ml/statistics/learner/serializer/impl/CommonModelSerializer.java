/*
 * Saves and loads models with Kryo, borrowing a Kryo instance from a shared pool for each call and
 * returning it afterwards. Saving creates any missing parent directories first. Any save failure
 * becomes a ModelSerializationException, while load failures propagate as they are.
 */
package com.dorsadex.ml.statistics.learner.serializer.impl;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.util.Pool;
import com.dorsadex.ml.statistics.exception.ModelSerializationException;
import com.dorsadex.ml.statistics.learner.model.SerializableModel;
import com.dorsadex.ml.statistics.learner.serializer.ModelSerializer;
import com.dorsadex.ml.statistics.learner.util.FileHelperUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class CommonModelSerializer implements ModelSerializer {

    /**
     * The pool is created thread-safe with soft references, so concurrent calls each get their own
     * Kryo and idle instances can be reclaimed.
     */
    private final static Pool<Kryo> kryoPool = new Pool<Kryo>(true, true) {
        @Override
        protected Kryo create() {
            Kryo kryo = new Kryo();
            // Without registration, any model class can be written without being registered first.
            kryo.setRegistrationRequired(false);
            return kryo;
        }
    };

    @Override
    public <T extends SerializableModel> void saveToFile(final String filePath, T model) {
        Kryo kryo = kryoPool.obtain();
        try {
            FileHelperUtils.createIntermediateDirectories(filePath);
            // Closing the Output flushes its buffer and closes the file stream.
            try (Output output = new Output(new FileOutputStream(new File(filePath)))) {
                kryo.writeObject(output, model);
            }
        } catch (Exception e) {
            // Every failure, including a directory error, is wrapped and keeps only its message.
            throw new ModelSerializationException(e.getMessage());
        } finally {
            // Returned in finally so the pool gets the instance back even after a failure.
            kryoPool.free(kryo);
        }
    }

    @Override
    public <T extends SerializableModel> T readFromFile(final String filePath, Class<T> modelClass) throws IOException {
        Kryo kryo = kryoPool.obtain();
        try (Input input = new Input(new FileInputStream(new File(filePath)))) {
            // A missing file surfaces as an IOException; Kryo read errors propagate unwrapped.
            return kryo.readObject(input, modelClass);
        } finally {
            kryoPool.free(kryo);
        }
    }
}
