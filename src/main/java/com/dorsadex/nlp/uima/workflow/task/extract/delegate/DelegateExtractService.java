/*
 * Calls a remote extraction endpoint with a JSON body and returns the decoded result map. The
 * response is decoded twice: its "result" field carries a JSON string of its own.
 */
package com.dorsadex.nlp.uima.workflow.task.extract.delegate;

import com.dorsadex.nlp.uima.util.GsonUtils;

import java.util.HashMap;
import java.util.Map;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestTemplate;

/**
 * Sends REST request to Extract service
 */
public class DelegateExtractService {

    private final static String PARAM_SUBMODEL = "submodel";
    private final static String PARAM_PARAMETERS = "parameters";


    private String endpointUrl;

    public DelegateExtractService(String endpointUrl) {
        this.endpointUrl = endpointUrl;
    }

    public Map<String, Object> extract(Map<String, Object> request) {
        // A new RestTemplate is created on every call.
        RestTemplate restTemplate = new RestTemplate();

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);

        HttpEntity<Map> entity = new HttpEntity<Map>(request, headers);

        String responseStr = restTemplate.postForObject(endpointUrl, entity, String.class);
        Map<String, Object> extractResponseMap = GsonUtils.GSON.fromJson(responseStr, Map.class);

        // The inner "result" string is parsed into the returned map. Gson turns JSON numbers in it
        // into Double values.
        return GsonUtils.GSON.fromJson((String) extractResponseMap.get("result"), Map.class);
    }

    /**
     * Stores the submodel name under "parameters" in the request, creating that map if it is
     * absent. An existing parameters map is modified in place, and the request itself is changed.
     */
    public void setSubmodelContext(Map<String, Object> request, String submodel) {
        Map<String, Object> params = (Map<String, Object>) request.getOrDefault(PARAM_PARAMETERS, new HashMap<>());
        params.put(PARAM_SUBMODEL, submodel);
        request.put(PARAM_PARAMETERS, params);
    }

}
