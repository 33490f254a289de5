package com.dorsadex.nlp.uima.util;

import com.dorsadex.nlp.uima.api.component.PipelineType;
import com.dorsadex.nlp.uima.docparser.json.JsonDocument;
import com.dorsadex.nlp.uima.types.WorkflowMetadata;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.JCas;

public class DocumentParserUtils {

    /**
     * Returns CAS View to be used for retrieving gold data
     * @param cas JCas
     * @return gold data CAS
     */
    public static JCas getGoldDataCas(JCas cas) {
        JCas goldCas;
        PipelineType pipelineType = getPipelineType(cas);
        // Training pipelines read gold data from the CAS itself; other pipelines read it from
        // "goldView", which is created if it is absent.
        if (pipelineType == PipelineType.TRAINING) {
            goldCas = cas;
        } else {
            goldCas = JCasUtil.getView(cas, "goldView", true);
        }
        return goldCas;
    }

    /**
     * Get Pipeline type from the workflow metadata of the CAS.
     *
     * @param cas JCas
     * @return Pipeline type
     */
    public static PipelineType getPipelineType(JCas cas) {
        // Needs exactly one WorkflowMetadata in the CAS, and its pipeline type must name a
        // PipelineType constant, otherwise valueOf throws.
        WorkflowMetadata workflowMetadata = JCasUtil.selectSingle(cas, WorkflowMetadata.class);
        return PipelineType.valueOf(workflowMetadata.getPipelineType());
    }

    public static String getFileContent(Path path) throws IOException {
        // Bytes are decoded with the platform default charset.
        String content = new String(Files.readAllBytes(path));
        return getContent(content);
    }

    public static String getContent(String content) {
        try {
            // Text parts are joined with no separator. Any failure, including plain text that is
            // not JSON, returns the input unchanged.
            JsonDocument jsonDocument = GsonUtils.GSON.fromJson(content, JsonDocument.class);
            return String.join("", jsonDocument.getTextParts());
        } catch (Exception e) {
            //do nothing here because we can have also processed text here instead of json document
        }
        return content;
    }
}
