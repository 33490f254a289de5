package com.dorsadex.vds.sdk.api.ml.serialize;

import com.dorsadex.vds.sdk.api.annotation.Api;
import com.dorsadex.vds.sdk.api.annotation.Experimental;

import java.util.Map;

/**
 * Turns a model's settings into the parameters of its python (or native) implementation. Named by
 * {@link SerializableModel} on the model class; needs a public no-argument constructor.
 *
 * @param <T> the model type
 */
@Api
@Experimental
public interface ModelSerializer<T> {

    /**
     * Parameters sent to the python bridge as the model's init_params. Implementations declare it
     * for their exact model class, since the bridge looks it up by that class.
     */
    Map<String, Object> saveToBridgeMap(T model);
}
