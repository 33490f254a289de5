/*
 * Holds one configurable regular-expression rule that pulls account-number candidates from a
 * string. The setters only store values, so a rule that is configured field by field needs
 * initPatterns afterwards. run trims and repeatedly rewrites the text through a SmartReplacer,
 * then scans it with the match pattern. It keeps each match whose nearby words fit the optional
 * left and right context patterns, and turns it into an AccNum whose offsets point into the
 * original string.
 */
package com.dorsadex.nlp.ssi;

import com.dorsadex.nlp.uima.util.RegexpUtils;
import com.dorsadex.nlp.uima.util.WordPattern;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.text.SmartReplacer;

public class AccountExtractorRule {
  private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
  private String matchRegexp;
  private boolean yesnoAnswer;
  private int groupNum;
  private String groupExtract;
  private int confidence;
  private List<String> preprocMatches;
  private List<String> preprocRepls;
  private String leftContext;
  private String rightContext;
  private Pattern matchPattern;
  private Pattern leftContextPattern;
  private Pattern rightContextPattern;
  private List<Pattern> preprocPatterns;

  private int regexpFlags;
  private boolean withSmartReplacer;

  /**
   * @param matchRegexp - regexp that extracts "candidate"
   * @param regexpFlags - regexp flags for <code>matchRegexp</code> and contexts
   * @param withSmartReplacer - smart replacer will be used in preprocessing
   * @param yesnoAnswer - yesno answers will be applied to candidate
   */
  public AccountExtractorRule(String matchRegexp, int regexpFlags, boolean withSmartReplacer, boolean yesnoAnswer) {
    super();

    this.matchRegexp = matchRegexp;
    this.regexpFlags = regexpFlags;
    this.withSmartReplacer = withSmartReplacer;
    this.yesnoAnswer = yesnoAnswer;
    // Here groupNum is 0 and the optional fields are null, so the match pattern comes from
    // WordPattern and no context or preprocessing pattern is built.
    initMatchPattern();
    initLeftContextPattern();
    initRightContextPattern();
    initPreprocPatterns();
  }

  public void setGroupNum(int groupNum) {
    this.groupNum = groupNum;
  }

  public void setGroupExtract(String groupExtract) {
    this.groupExtract = groupExtract;
  }

  public void setConfidence(int confidence) {
    this.confidence = confidence;
  }

  public void setPreprocMatches(List<String> preprocMatches) {
    this.preprocMatches = preprocMatches;
  }

  public void setPreprocRepls(List<String> preprocRepls) {
    this.preprocRepls = preprocRepls;
  }

  public void setLeftContext(String leftContext) {
    this.leftContext = leftContext;
  }

  public void setRightContext(String rightContext) {
    this.rightContext = rightContext;
  }

  /**
   * Rebuilds every pattern from the current fields. The setters only store values, so this runs
   * once they are all set (CSVReaderAccountExtractorRule does).
   */
  public void initPatterns() {
    initMatchPattern();
    initLeftContextPattern();
    initRightContextPattern();
    initPreprocPatterns();
  }

  private void initMatchPattern() {
    // Only group 0 with no template uses WordPattern; any other group number or a template
    // switches to RegexpUtils.pattern.
    if (groupNum == 0 && groupExtract == null) {
      matchPattern = WordPattern.compile(matchRegexp, regexpFlags);
    } else {
      matchPattern = RegexpUtils.pattern(matchRegexp, regexpFlags);
    }
  }

  private void initLeftContextPattern() {
    if (leftContext != null && !leftContext.isEmpty()) {
      // The anchors make the context match a whole word combination rather than part of one; a
      // null or empty context builds nothing here.
      leftContextPattern = RegexpUtils.pattern("^(" + leftContext + ")$", regexpFlags);
    }
  }

  private void initRightContextPattern() {
    if (rightContext != null && !rightContext.isEmpty()) {
      rightContextPattern = RegexpUtils.pattern("^(" + rightContext + ")$", regexpFlags);
    }
  }

  private void initPreprocPatterns() {
    // Matches and replacements must be set or null together; preprocPatterns keeps the order of
    // preprocMatches, so entry i pairs with preprocRepls entry i.
    assert (preprocRepls != null) == (preprocMatches != null); //should set to null at same time

    if (preprocRepls != null) {
      preprocPatterns = new ArrayList<>();
      preprocPatterns.addAll(preprocMatches.stream().map(s -> RegexpUtils.pattern(s, regexpFlags)).collect(Collectors.toList()));
    }
  }

  public List<AccNum> run(String str) {
    SmartReplacer sr = new SmartReplacer(str, withSmartReplacer);
    List<AccNum> accNums = new ArrayList<>();

    applyPreprocessing(sr);

    if (logger.isDebugEnabled()) {
      logger.debug("after preprocessing: `{}` re=`{}`", str, matchPattern.pattern());
    }

    int frompos = 0;
    Matcher matcher = matchPattern.matcher(sr.getText());
    while (matcher.find(frompos)) {
      // Stops once a match ends no later than where the search began, as an empty match does. For
      // example, frompos 7 and an empty match at 7 give end 7, which would otherwise be found
      // again on every pass.
      if (frompos >= matcher.end())
        break;
      frompos = matcher.end();

      // Context is read from the preprocessed text, at the match offsets.
      if (!matchesLeftContext(sr.getText(), matcher))
        continue;

      if (!matchesRightContext(sr.getText(), matcher))
        continue;

      String prematch;
      int start, end;
      // A negative group takes the whole match. A template builds the value with
      // Utils.smartReplace but keeps the whole match's offsets. Otherwise the given group is used,
      // and group 0 is the whole match.
      if (groupNum < 0) {
        prematch = matcher.group();
        start = matcher.start();
        end = matcher.end();
      } else {
        if (groupExtract != null) {
          prematch = Utils.smartReplace(matcher, groupExtract);
          start = matcher.start();
          end = matcher.end();
        } else {
          prematch = matcher.group(groupNum);
          start = matcher.start(groupNum);
          end = matcher.end(groupNum);
        }
      }

      AccNum accNum;
      // With a replace map, the offsets are translated back to str and yesnoAnswer is not applied.
      // Without one, AccNum.getAccNumInstance builds the result from str and may reject it by
      // returning null.
      if (sr.isWithReplaceMap()) {
        accNum = new AccNum();
        accNum.setOrigStr(str);
        accNum.setAccNum(prematch);
        accNum.setStart(sr.getOffsetStart(start));
        accNum.setEnd(sr.getOffsetEnd(end));
      } else {
        accNum = AccNum.getAccNumInstance(str, prematch, this.yesnoAnswer);
        if (accNum == null) {
          continue;
        }
      }

      accNum.setConfidence(confidence);
      accNum.setAccNumAttr(AccNum.AccNumAttr.ACCOUNT_NUMBER);
      accNums.add(accNum);
    }
    return accNums.isEmpty() ? null : accNums;
  }

  private void applyPreprocessing(SmartReplacer sr) {
    // remove spaces on both ends of the string
    sr.replaceFirst("^\\s+", "");
    sr.replaceFirst("\\s+$", "");

    if (this.preprocPatterns == null) {
      return;
    }

    // Each pass applies every replacement in order, so the rules must settle; for example, a rule
    // turning two spaces into one keeps running until no double space remains.
    int rulesNumber = preprocMatches.size();
    assert rulesNumber == preprocRepls.size();
    assert rulesNumber == preprocPatterns.size();
    String str;
    do {
      str = sr.getText();
      for (int i = 0; i < rulesNumber; i++) {
        sr.replaceAll(preprocPatterns.get(i), preprocRepls.get(i));
      }
      //repeat until nothing changes
    } while (!sr.getText().equals(str));
  }

  private boolean matchesLeftContext(String str, MatchResult matcher) {
    if (this.leftContextPattern == null)
      return true;

    // Combinations of the last words before the match, split on whitespace with a limit of 3, are
    // tried, and any full match of the left context accepts the candidate.
    String leftSubstr = cleanForContext(str.substring(0, matcher.start()));
    for (String combination : Utils.getLastWordCombinations(leftSubstr, "[\\p{Space}]+", 3)) {
      Matcher m;
      if ((m = leftContextPattern.matcher(combination)).find()) {
        return true;
      }
    }
    return false;
  }

  private boolean matchesRightContext(String str, MatchResult matcher) {
    if (this.rightContextPattern == null)
      return true;

    // The same check, applied to the first words after the match.
    String rightSubstr = cleanForContext(str.substring(matcher.end()));
    for (String combination : Utils.getFirstWordCombinations(rightSubstr, "[\\p{Space}]+", 3)) {
      Matcher m;
      if ((m = rightContextPattern.matcher(combination)).find()) {
        return true;
      }
    }
    return false;
  }

  private static String cleanForContext(String substr) {
    // Turns an underscore, one punctuation mark, one whitespace character and another underscore
    // into two underscores, so "_. _" becomes "__".
    return RegexpUtils.replaceAll(substr, "_\\p{Punct}\\p{Space}_", "__");
  }
}
