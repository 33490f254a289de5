/*
 * Treats a fixed list of character ranges within a text as a sequence of regex-style matches. Each
 * find moves an index through the ranges in list order, and selectRange copies the chosen range's
 * bounds into first and last. The group, start and end methods then read those bounds.
 * appendReplacement and appendTail rebuild the text with each visited range replaced, tracking
 * progress in lastAppendPos. Only group 0 exists, and reset returns to the state before the first
 * find.
 */
package com.dorsadex.nlp.uima.util.regex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The same as java.util.regex.Matcher but for substrings
 * If you have some very complex text and there is list of nested substrings pass their ranges to this class and it
 * will find them one by one
 */
public class SubstringMatcher implements RegexMatcher {
   private final String text;
   private final List<Range> ranges;
   /**
    * -1 means no range has been selected yet, which appendReplacement rejects.
    */
   private int first = -1;
   private int last = 0;
   /**
    * Position where the next appendReplacement or appendTail starts copying: 0 at first, then the
    * end of the last replaced range.
    */
   private int lastAppendPos = 0;
   /**
    * -1 before any find, so the first find selects index 0.
    */
   private int rangeIdx = -1;

   public SubstringMatcher(int first, int last, String text) {
      this.ranges = Collections.singletonList(new Range(first, last));
      this.text = text;
   }

   public SubstringMatcher(Collection<Range> ranges, String text) {
      // The ranges are copied into a new list and keep the collection's iteration order; they are
      // not sorted.
      this.ranges = new ArrayList<>(ranges);
      this.text = text;
   }

   @Override
   public int end() {
      return this.end(0);
   }

   @Override
   public int end(int group) {
      assert group == 0;
      return this.last;
   }

   @Override
   public boolean find() {
      ++this.rangeIdx;
      return selectRange();
   }

   @Override
   public boolean find(int start) {
      int limit = this.text.length();
      if (start >= 0 && start <= limit) {
         this.reset();
         for (int i = 0; i < ranges.size(); i++) {
            // Picks the first range in list order whose start is at or after start. For ranges
            // (2,5),(8,10) and start 6 this is index 1. If none qualifies, rangeIdx stays -1 and
            // selectRange returns false.
            if (start <= ranges.get(i).start) {
               this.rangeIdx = i;
               break;
            }
         }
         return selectRange();
      } else {
         throw new IndexOutOfBoundsException("Illegal pos index");
      }
   }

   private boolean selectRange() {
      // An index past the last range, or -1, returns false and leaves first and last unchanged.
      if (this.rangeIdx >= 0 && rangeIdx < ranges.size()) {
         Range current = ranges.get(rangeIdx);
         this.first = current.start;
         this.last = current.end;
         return true;
      } else {
         return false;
      }
   }

   @Override
   public String group() {
      return this.group(0);
   }

   @Override
   public String group(int group) {
      assert group == 0;
      return this.text.substring(this.first, this.last);
   }

   @Override
   public int groupCount() {
      return 0;
   }

   @Override
   public boolean matches() {
      // Only one range spanning the whole text counts as a full match.
      if (ranges.size() != 1) {
         return false;
      } else {
         Range range = ranges.get(0);
         if (range.start != 0 || range.end != this.text.length()) {
            return false;
         }
         return true;
      }
   }

   @Override
   public void appendReplacement(StringBuffer sb, String replacement) {
      if (this.first < 0) {
         throw new IllegalStateException("No match available");
      } else {
         // With text "abcdef", range (2,4) and replacement "X", this appends "ab" and then "X",
         // and the next copy starts at 4.
         sb.append(this.text, this.lastAppendPos, this.first);
         sb.append(replacement);
         this.lastAppendPos = this.last;
      }
   }

   @Override
   public void appendTail(StringBuffer sb) {
      // Following that example, this appends "ef".
      sb.append(this.text, this.lastAppendPos, this.text.length());
   }

   /**
    * Keeps the text and ranges, so iteration can start again from the first range.
    */
   public void reset() {
      this.first = -1;
      this.last = 0;
      this.lastAppendPos = 0;
      this.rangeIdx = -1;
   }

   @Override
   public int start() {
      return this.start(0);
   }

   @Override
   public int start(int group) {
      assert group == 0;
      return this.first;
   }

   @Override
   public CharSequence getText() {
      return this.text;
   }

   /**
    * start is inclusive and end exclusive, matching String.substring in group.
    */
   public static class Range {
      private int start;
      private int end;

      public Range(int start, int end) {
         this.start = start;
         this.end = end;
      }

   }
}
