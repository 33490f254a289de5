package com.dorsadex.mlbridge.ml.codec.features;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

/**
 * Maps hashed long feature keys to int indices.
 */
public interface HashingFeatureEncoder
{

    /**
     * Gets inner feature mapping
     *
     * @return mapping
     */
    Long2IntOpenHashMap getMapping();

}
