/*
 * Corrects known OCR misreadings of supplier names, ignoring case, then turns every comma and
 * period into a space. The period rule comes last in the LinkedHashMap, so the "S.A." expansion
 * still sees its periods.
 */
package com.dorsadex.nlp.uima.preprocessor;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class FixSupplierNameOcrErrorsPreprocessor extends BaseRegexPreprocessor {

  @Override
  protected Collection<String> getRegexpReplacements() {
    return null;
  }

  @Override
  protected Map<String, String> getRegexpReplacement() {
    Map<String, String> result = new LinkedHashMap<>();

    result.put("(?i)MILU COM", "MILLICOM");
    result.put("(?i)MILUCOM", "MILLICOM");
    result.put("(?i)MULTI8ERVICIOS", "MULTISERVICIOS");
    result.put("(?i)MULTI8ERVICIO8", "MULTISERVICIOS");
    result.put("(?i)MULTIBERVICIOS", "MULTISERVICIOS");
    result.put("(?i)MULTI SERVICIOS", "MULTISERVICIOS");
    result.put("(?i)TOMAS BRENAL ", "TOMAS BRENALE ");

    // Both "MYC S.A." and "M Y C SA." become "M Y C SOCIEDAD ANONIMA".
    result.put("(?i)M\\s*Y\\s*C\\s*S\\.?\\s*A\\.", "M Y C SOCIEDAD ANONIMA");

    result.put("[,\\.]", " "); // COMMA AND PERIOD to SPACE

    return result;
  }

}
