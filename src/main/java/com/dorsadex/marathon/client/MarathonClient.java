/*
 * Creates Feign-backed Marathon clients: one Jackson mapper for request and response bodies,
 * MarathonErrorDecoder turning error answers into MarathonException with status and body, JSON
 * Accept and Content-Type headers, then any caller interceptors.
 */
package com.dorsadex.marathon.client;

import com.dorsadex.marathon.client.exception.MarathonException;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import feign.Feign;
import feign.RequestInterceptor;
import feign.Response;
import feign.Util;
import feign.codec.ErrorDecoder;
import feign.jackson.JacksonDecoder;
import feign.jackson.JacksonEncoder;

/**
 * Builds {@link Marathon} clients: JSON bodies, and every error answer thrown as a
 * {@link MarathonException} carrying its HTTP status.
 */
public class MarathonClient {

    public static Marathon getInstance(String endpoint, RequestInterceptor... interceptors) {
        // Null fields are left out of request bodies, so an App sends only what was set; unknown
        // response fields are ignored, so the small model classes can read fuller answers.
        ObjectMapper mapper = new ObjectMapper()
                .setSerializationInclusion(JsonInclude.Include.NON_NULL)
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        Feign.Builder builder = Feign.builder()
                .encoder(new JacksonEncoder(mapper))
                .decoder(new JacksonDecoder(mapper))
                .errorDecoder(new MarathonErrorDecoder())
                .requestInterceptor(template -> template.header("Accept", "application/json")
                        .header("Content-Type", "application/json"));
        // Added after the JSON header interceptor, in the order given; an empty array adds none.
        for (RequestInterceptor interceptor : interceptors) {
            builder.requestInterceptor(interceptor);
        }
        return builder.target(Marathon.class, endpoint);
    }

    static class MarathonErrorDecoder implements ErrorDecoder {
        @Override
        public Exception decode(String methodKey, Response response) {
            String body = null;
            try {
                // A missing body gives a null message; if reading fails, the IOException's message
                // takes its place, so the status is still reported.
                body = response.body() == null ? null : Util.toString(response.body().asReader(StandardCharsets.UTF_8));
            } catch (IOException e) {
                body = e.getMessage();
            }
            return new MarathonException(response.status(), body);
        }
    }
}
