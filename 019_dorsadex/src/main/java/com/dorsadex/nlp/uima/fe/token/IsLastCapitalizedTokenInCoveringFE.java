package com.dorsadex.nlp.uima.fe.token;

import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.fe.context.CoveringAnnotationCache;

import java.util.Collection;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;
import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;
import org.cleartk.token.type.Token;

/**
 * Emits "1" when a capitalized token has no capitalized token after it among the tokens covered by
 * the annotation. focusClass is used only in the feature name.
 */
public class IsLastCapitalizedTokenInCoveringFE<FOCUS_T extends Annotation, SEARCH_T extends Annotation>  extends BaseFeatureExtractor<SEARCH_T> {

  private static final CoveringAnnotationCache CACHE = new CoveringAnnotationCache(10000, 3);

  private Class<FOCUS_T> focusClass;

  public IsLastCapitalizedTokenInCoveringFE(Class<FOCUS_T> focusClass) {
    super("IsLstCapTokenInCovering_" + focusClass.getSimpleName());
    this.focusClass = focusClass;
  }

  @Override
  public Collection<Feature> extract(Document document, SEARCH_T annotation) throws FeatureExtractorException {
    // Non-token annotations, blank tokens and tokens not starting with an upper-case letter get no
    // feature at all, not "0".
    if (!(annotation instanceof Token)) {
      return Collections.emptyList();
    }
    Token token = (Token) annotation;
    if (token.getCoveredText().trim().isEmpty()) {
      return Collections.emptyList();
    }

    if (!isCapitalized(token.getCoveredText())) {
      return Collections.emptyList();
    }

    {
      Collection<Token> tokensInList = JCasUtil.selectCovered(Token.class, annotation);
      boolean isLast = true;
      boolean foundIt = false;
      // Tokens are checked in list order, and only those after the focus token matter. The first
      // capitalized one sets the value to "0".
      for (Token t : tokensInList) {
        if (t.equals(token)) {
          foundIt = true;
        } else {
          if (foundIt) {
            if (isCapitalized(t.getCoveredText().trim())) {
              isLast = false;
              break;
            }
          }
        }
      }
      return Collections.singletonList(new Feature(getName(), isLast ? "1" : "0"));
    }
  }

  /**
   * Null or blank text is never capitalized. Only the first non-space character is tested, so
   * "McDonald" and "A1" count and "1A" does not.
   */
  private static boolean isCapitalized(String token) {
    if (token == null || StringUtils.isBlank(token.trim()))
      return false;
    return Character.isUpperCase(token.trim().charAt(0));
  }
}
