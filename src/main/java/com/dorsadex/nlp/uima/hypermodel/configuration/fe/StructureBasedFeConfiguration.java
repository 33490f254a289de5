/*
 * Defines one named group of six extractors, returned as a fresh list from structureFeGroup under
 * the structureFe name; the class holds no state, so each call builds new instances.
 */
package com.dorsadex.nlp.uima.hypermodel.configuration.fe;

import com.dorsadex.nlp.uima.fe.onlinemodel.ColumnHeaderFE;
import com.dorsadex.nlp.uima.fe.onlinemodel.ContextDirection;
import com.dorsadex.nlp.uima.fe.onlinemodel.FirstLeftCellFE;
import com.dorsadex.nlp.uima.fe.onlinemodel.LineTokenOcrFE;
import com.dorsadex.nlp.uima.fe.onlinemodel.NearestTopNonNumberCellFE;
import com.dorsadex.nlp.uima.fe.onlinemodel.PageNumberFE;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.ModelConfiguration;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Named;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;

import java.util.ArrayList;
import java.util.List;

@ModelConfiguration
public class StructureBasedFeConfiguration {
    public static final String STRUCTURE_FE = "structureFe";

    @Named(STRUCTURE_FE)
    public List<FeatureExtractor> structureFeGroup() {
        List<FeatureExtractor> fes =new ArrayList();
        fes.add(new ColumnHeaderFE());
        fes.add(new FirstLeftCellFE());
        fes.add(new NearestTopNonNumberCellFE());
        // Two LineTokenOcrFE instances with the same count of 3, one for each ContextDirection,
        // with LEFT added before RIGHT.
        fes.add(new LineTokenOcrFE(3, ContextDirection.LEFT));
        fes.add(new LineTokenOcrFE(3, ContextDirection.RIGHT));
        fes.add(new PageNumberFE());
        return fes;
    }

}
