/*
 * Records the core version in lower case, taken from Version when the object is created; the
 * setter can overwrite it.
 */
package com.dorsadex.vds.nlp.component;

import com.dorsadex.ml.Version;

public class ModelMetaInfo {
    private String coreVersion;

    public ModelMetaInfo() {
        coreVersion = Version.getVersion().toLowerCase();
    }

    public String getCoreVersion() {
        return coreVersion;
    }

    public void setCoreVersion(String coreVersion) {
        this.coreVersion = coreVersion;
    }
}
