/*
 * Writes and reads models as Kryo binary files, using a shared pool of preconfigured Kryo
 * instances so that each call borrows one instance and gives it back when done. Saving first
 * creates any missing parent directories and then writes the model with writeObject, which stores
 * no class name, so reading must name the same concrete class. Both methods return the borrowed
 * instance in a finally block, whether or not the stream work succeeds.
 */
package com.dorsadex.automl.statistics.learner.serializer.impl;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.util.Pool;
import com.dorsadex.automl.statistics.exception.ModelSerializationException;
import com.dorsadex.automl.statistics.learner.model.SerializableModel;
import com.dorsadex.automl.statistics.learner.model.impl.IsotonicRegression;
import com.dorsadex.automl.statistics.learner.model.impl.ScoreAccuracyPerFieldInterpolationModel;
import com.dorsadex.automl.statistics.learner.model.impl.SplineScoreAccuracyInterpolator;
import com.dorsadex.automl.statistics.learner.normalizer.impl.DoNothingNormalizer;
import com.dorsadex.automl.statistics.learner.serializer.ModelSerializer;
import com.dorsadex.automl.statistics.learner.util.FileHelperUtils;
import com.dorsadex.vds.statistics.math.pr.model.ScoreAccuracyPoint;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class CommonModelSerializer implements ModelSerializer {

    /**
     * Contains all registrations that are needed to define how to serialize/deserialize concrete implementations
     */
    private static final Pool<Kryo> kryoPool = new Pool<Kryo>(true, true) {
        @Override
        protected final Kryo create() {
            // Each register call gives its class the next numeric ID, so the order here fixes the
            // IDs written into files; reordering or inserting entries stops files saved earlier
            // from reading back.
            Kryo kryo = new Kryo();
            kryo.register(ScoreAccuracyPerFieldInterpolationModel.class);
            kryo.register(SplineScoreAccuracyInterpolator.class);
            kryo.register(ScoreAccuracyPoint.class);
            kryo.register(DoNothingNormalizer.class);
            kryo.register(IsotonicRegression.class);
            kryo.register(double[].class);
            return kryo;
        }
    };

    @Override
    public <T extends SerializableModel> void saveToFile(String path, T model) {
        Kryo kryo = kryoPool.obtain();
        try {
            FileHelperUtils.createIntermediateDirectories(path);

            try (Output output = new Output(new FileOutputStream(path))) {
                kryo.writeObject(output, model);
            }
        } catch (Exception e) {
            // Any failure, including directory creation, is rethrown unchecked, with only the
            // failure's message passed to the new exception.
            throw new ModelSerializationException(e.getMessage());
        } finally {
            kryoPool.free(kryo);
        }
    }

    @Override
    public <T extends SerializableModel> T readFromFile(String path, Class<T> modelType) throws IOException {
        Kryo kryo = kryoPool.obtain();
        // Unlike saving, failures here are not wrapped: a missing file surfaces as the IOException
        // thrown when the stream is opened.
        try (Input input = new Input(new FileInputStream(path))) {
            return kryo.readObject(input, modelType);
        } finally {
            kryoPool.free(kryo);
        }
    }
}
