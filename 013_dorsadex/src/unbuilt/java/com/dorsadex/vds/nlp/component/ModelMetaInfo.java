/*
 * Holds a core version string that each new instance fills from Version.getCoreVersion() in lower
 * case, and that the setter can replace with any value.
 */
package com.dorsadex.vds.nlp.component;

import com.dorsadex.ml.Version;

public class ModelMetaInfo {

    private String coreVersion = Version.getCoreVersion().toLowerCase();

    public String getCoreVersion() {
        return coreVersion;
    }

    public void setCoreVersion(String coreVersion) {
        this.coreVersion = coreVersion;
    }
}
