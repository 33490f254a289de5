/*
 * Declares Marathon v2 calls that Feign turns into HTTP requests; MarathonClient builds the
 * implementation, encoding App as JSON and decoding answers into the model classes. The app and
 * group paths have no slash before {id}, so the absolute id supplies it.
 */
package com.dorsadex.marathon.client;

import com.dorsadex.marathon.client.exception.MarathonException;
import com.dorsadex.marathon.client.model.v2.App;
import com.dorsadex.marathon.client.model.v2.GetAppResponse;
import com.dorsadex.marathon.client.model.v2.GetAppsResponse;
import com.dorsadex.marathon.client.model.v2.metrics.Metrics;

import java.util.Map;

import feign.Param;
import feign.RequestLine;

/**
 * Marathon v2 REST API, as a Feign client. App and group ids are absolute paths ("/eval/user/egid").
 */
public interface Marathon {

    @RequestLine("POST /v2/apps")
    App createApp(App app) throws MarathonException;

    /**
     * With id "/eval/user/egid" the request is GET /v2/apps/eval/user/egid.
     */
    @RequestLine("GET /v2/apps{id}")
    GetAppResponse getApp(@Param("id") String id) throws MarathonException;

    @RequestLine("DELETE /v2/apps{id}")
    void deleteApp(@Param("id") String id) throws MarathonException;

    /**
     * Apps whose id contains the given string.
     */
    @RequestLine("GET /v2/apps?id={id}")
    GetAppsResponse getAppsByPrefix(@Param("id") String id) throws MarathonException;

    /**
     * Apps matching a label selector, e.g. "type==experiment,user==bob".
     */
    @RequestLine("GET /v2/apps?label={label}")
    GetAppsResponse getAppsByLabel(@Param("label") String label) throws MarathonException;

    /**
     * The group answer is left as a raw map, so any nested apps or groups come back as plain maps
     * and lists.
     */
    @RequestLine("GET /v2/groups{id}")
    Map<String, Object> getGroup(@Param("id") String id) throws MarathonException;

    /**
     * Feign renders the boolean as "true" or "false" in the force query parameter.
     */
    @RequestLine("DELETE /v2/groups{id}?force={force}")
    void deleteGroup(@Param("id") String id, @Param("force") boolean force) throws MarathonException;

    /**
     * An error answer is thrown unchecked (wrapping the MarathonException), as callers retry any failure.
     */
    @RequestLine("GET /metrics")
    Metrics getMetrics();
}
