/*
 * Fetches precision/recall points and experiment ids from a remote HTTP service using basic
 * authentication. Connection settings come from system properties or from the explicit
 * constructor. When no URL is given, the client is never wired to an HTTP template, and both query
 * methods return an empty result without any network call. Each request builds a fresh auth
 * header, fills URI template variables from a map, and parses the JSON body with the shared Gson
 * instance. Every exception is logged and turned into the same empty result.
 */
package com.dorsadex.nlp.uima.wfbi;

import com.google.gson.reflect.TypeToken;
import com.dorsadex.nlp.uima.util.GsonUtils;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

/**
 * Class to deal with wfbi
 *
 * Points are meant to be displayed on graph like "precision-recall"
 *
 * wfbi_url, wfbi_user, wfbi_password could be passed as VM options (system properties)
 *
 */
@Deprecated
public class WfbiClient {

    private static final String PARAM_WFBI_PASSWORD = "wfbi_password";
    private static final String PARAM_WFBI_USER = "wfbi_user";
    private static final String PARAM_WFBI_URL = "wfbi_url";

    /**
     * The placeholders in braces are filled by RestTemplate from the variables map and encoded
     * there, so raw group and name values can be passed in.
     */
    private static final String GET_POINTS_REQUEST = "/tableau/points?experiment_group={experiment_group}&experiment_name={experiment_name}";
    private static final String GET_EXPERIMENT_ID_REQUEST = "/tableau/experiments?fragment={fragment}";

    private static final Logger logger = LoggerFactory.getLogger(WfbiClient.class);
    /**
     * An anonymous TypeToken subclass keeps the generic List<Point> type at runtime, which Gson
     * needs to build Point elements instead of maps.
     */
    private static final Type pointListType = new TypeToken<List<Point>>() {
    }.getType();

    /**
     * Stays null when the URL is null; both query methods test this field to decide whether they
     * may call out at all.
     */
    private RestTemplate restTemplate = null;
    private String wfbiUrl;
    private String wfbiUser;
    private String wfbiPassword;

    /**
     * Gets wfbi related params through VM options (system properties)
     */
    public WfbiClient() {
        wfbiUrl = System.getProperty(PARAM_WFBI_URL);
        wfbiUser = System.getProperty(PARAM_WFBI_USER);
        wfbiPassword = System.getProperty(PARAM_WFBI_PASSWORD);

        // Only the URL is checked here; a null user or password still yields a working template
        // and is sent as the text "null" in the credentials.
        if (wfbiUrl != null) {
            restTemplate = new RestTemplate();
        }
    }

    /**
     * Explicit constructor
     *
     * @param wfbiUrl
     * @param wfbiUser
     * @param wfbiPassword
     */
    public WfbiClient(String wfbiUrl, String wfbiUser, String wfbiPassword) {
        this.wfbiUrl = wfbiUrl;
        this.wfbiUser = wfbiUser;
        this.wfbiPassword = wfbiPassword;

        if (wfbiUrl != null) {
            restTemplate = new RestTemplate();
        }
    }

    /**
     * Performs actual request
     *
     * @param experimentGroup
     * @param experimentName
     * @return you need to draw these points on a graph to display performance. Then connect them.
     */
    public List<Point> getPoints(String experimentGroup, String experimentName) {
        // Returns the immutable empty list, so callers must not add to the result.
        if (restTemplate == null) {
            return Collections.emptyList();
        }
        try {
            HttpEntity<String> entity = createAuthEntity();
            Map<String, String> urlVariables = new HashMap<>();
            urlVariables.put("experiment_group", experimentGroup);
            urlVariables.put("experiment_name", experimentName);
            String url = wfbiUrl + GET_POINTS_REQUEST;
            // The URL string is appended to the base URL as a template, and the map supplies
            // values by name, so map key order does not matter.
            ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.GET, entity, String.class, urlVariables);
            return GsonUtils.GSON.fromJson(response.getBody(), pointListType);
        } catch (Exception e) {
            logger.error("Error during getPoints", e);
            return Collections.emptyList();
        }
    }

    /**
     * Gets experiment id to call {@link #getPoints} later
     *
     * @param fragment
     * @return experimentId that wfbi generates on experiment start
     */
    public String getExperimentId(String fragment) {
        if (restTemplate == null) {
            return null;
        }
        try {
            HttpEntity<String> entity = createAuthEntity();
            Map<String, String> urlVariables = new HashMap<>();
            urlVariables.put("fragment", fragment);
            String url = wfbiUrl + GET_EXPERIMENT_ID_REQUEST;
            ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.GET, entity, String.class, urlVariables);
            // The body is read as a JSON object of string keys and values, and the id is the value
            // stored under the requested fragment; a missing key gives null.
            Map<String, String> experimentIDMap = GsonUtils.GSON.fromJson(response.getBody(), GsonUtils.TYPE_MAP_STRING_STRING);
            return experimentIDMap.get(fragment);
        } catch (Exception e) {
            logger.error("Error during getPoints", e);
            return null;
        }
    }

    /**
     * Builds a body-less entity that carries only a Basic Authorization header; for example user
     * "u" and password "p" become "u:p", encoded as "dTpw".
     */
    private HttpEntity<String> createAuthEntity() {
        String plainCredentials = wfbiUser + ":" + wfbiPassword;
        byte[] plainCredBytes = plainCredentials.getBytes();
        byte[] base64CredBytes = Base64.encodeBase64(plainCredBytes);
        String base64Creds = new String(base64CredBytes, StandardCharsets.UTF_8);

        HttpHeaders headers = new HttpHeaders();
        headers.add("Authorization", "Basic " + base64Creds);
        return new HttpEntity<String>(headers);
    }
}
