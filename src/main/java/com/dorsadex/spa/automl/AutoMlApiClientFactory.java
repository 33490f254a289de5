/*
 * Builds a Feign proxy of AutoMlApiClient bound to the endpoint, with Jackson encoding and
 * decoding JSON. Each call creates a new client; only the encoder and decoder are set, so Feign's
 * defaults apply otherwise.
 */
package com.dorsadex.spa.automl;

import feign.Feign;
import feign.jackson.JacksonDecoder;
import feign.jackson.JacksonEncoder;

/**
 * Builds the Feign client of the AutoML REST API at the given endpoint, with JSON bodies.
 */
public final class AutoMlApiClientFactory {

  private AutoMlApiClientFactory() {
  }

  public static AutoMlApiClient create(String endpoint) {
    return Feign.builder()
        .encoder(new JacksonEncoder())
        .decoder(new JacksonDecoder())
        .target(AutoMlApiClient.class, endpoint);
  }
}
