/*
 * Computes a 0/1 feature telling whether a capitalized token is the last capitalized token inside
 * its enclosing focusClass annotation, and offers it in two forms that share one feature name. The
 * UIMA form, extract(Document, SEARCH_T), takes the first covering annotation from a static cache
 * and scans the Tokens it covers. The SDK form passes every lifecycle call to a
 * BaseIsCapitalizedTokenInCoveringFE built in onInit, so onInit must run before onDocumentStart,
 * extract and onDocumentComplete. Non-tokens, blank tokens and tokens that do not start with an
 * upper-case letter get no feature at all.
 */
package com.dorsadex.nlp.uima.fe.token;

import com.google.common.collect.Iterables;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.fe.context.CoveringAnnotationCache;
import com.dorsadex.vds.sdk.api.nlp.annotation.DependsOn;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDocumentComplete;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDocumentStart;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.FeatureName;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;
import org.cleartk.token.type.Token;

/**
 * Emits "1" when a capitalized token has no capitalized token after it among the tokens covered by
 * the first focusClass annotation covering it.
 */
@DependsOn(com.dorsadex.vds.sdk.api.nlp.model.Token.class)
@FeatureName("IsLstCapTokenInCovering")
public class IsLastCapitalizedTokenInCoveringFE<FOCUS_T, SEARCH_T extends Annotation>  extends BaseFeatureExtractor<SEARCH_T>
    implements FeatureExtractor<Element> {

  /**
   * Static, so every instance of this class shares one cache of covering-annotation lookups.
   */
  private static final CoveringAnnotationCache CACHE = new CoveringAnnotationCache(10000, 3);

  private Class<FOCUS_T> focusClass;
  /**
   * Null until onInit runs. Because it is transient, it is also null again after Java
   * deserialization until onInit runs once more.
   */
  private transient BaseIsCapitalizedTokenInCoveringFE<Element, Element> elementFE;

  public IsLastCapitalizedTokenInCoveringFE(Class<FOCUS_T> focusClass) {
    // The focus class name is part of the feature name. For example, a focusClass named Line gives
    // "IsLstCapTokenInCovering_Line".
    super("IsLstCapTokenInCovering_" + focusClass.getSimpleName());
    this.focusClass = focusClass;
  }

  @Override
  public Collection<Feature> extract(Document document, SEARCH_T annotation) throws FeatureExtractorException {
    // These early returns give an empty list rather than "0", so only capitalized tokens ever
    // carry this feature.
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
      // The first covering focusClass annotation bounds the tokens; without one, only the token
      // itself is looked at.
      Collection<Token> tokensInList = JCasUtil.selectCovered(Token.class, Iterables.getFirst(
          CACHE.getCoveringAnnotations(document, (Class<Annotation>) focusClass, annotation), annotation));
      // Tokens before the focus token are ignored, and the first capitalized token after it makes
      // the result 0. For example, inside the bound "Acme Corp Ltd", the focus "Corp" gives 0
      // because "Ltd" follows, while the focus "Ltd" gives 1.
      boolean isLast = true;
      boolean foundIt = false;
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
   * Looks only at the first character after trimming. "Acme" is true, while "eBay", "4th", null
   * and whitespace-only text are false.
   */
  private static boolean isCapitalized(String token) {
    if (token == null || StringUtils.isBlank(token.trim()))
      return false;
    return Character.isUpperCase(token.trim().charAt(0));
  }

  /**
   * Must run before the SDK-side methods, because each of them calls elementFE without a null
   * check.
   */
  @OnInit
  public void onInit() {
    elementFE = createElementFE(focusClass);
    elementFE.onInit();
  }

  @OnDocumentStart
  public void onDocumentStart(com.dorsadex.vds.sdk.api.nlp.model.Document document, Class<Element> elementClass) {
    elementFE.onDocumentStart(document, elementClass);
  }

  @Override
  public Collection<com.dorsadex.vds.sdk.api.nlp.fe.Feature> extract(com.dorsadex.vds.sdk.api.nlp.model.Document document, Element element) {
    return elementFE.extract(document, element);
  }

  @OnDocumentComplete
  public void onDocumentComplete() {
    elementFE.onDocumentComplete();
  }

  /**
   * SDK form for SDK covering classes ({@code Line}, {@code Cell}): tokens whose first character is upper case
   * inside each covering element; the last of them gets 1, the others 0.
   */
  @SuppressWarnings("unchecked")
  private BaseIsCapitalizedTokenInCoveringFE<Element, Element> createElementFE(Class<?> coveringClass) {
    // The cast is unchecked: the SDK path assumes focusClass names an Element type such as a line
    // or cell class.
    return new BaseIsCapitalizedTokenInCoveringFE<Element, Element>((Class<Element>) coveringClass) {
      @Override
      protected List<com.dorsadex.vds.sdk.api.nlp.model.Token> getTokensWithPositiveFeature(
          List<com.dorsadex.vds.sdk.api.nlp.model.Token> tokens) {
        // Only the final token of each covering element's list gets 1; the base class gives the
        // rest 0.
        return Collections.singletonList(tokens.get(tokens.size() - 1));
      }

      @Override
      protected String getFeatureName(Class<Element> searchClass) {
        // Reuses the outer getName(), so the SDK form emits the same feature name as the UIMA
        // form.
        return getName();
      }
    };
  }
}
