/*
 * Normalizes tagged dividend text before extraction. It strips carriage returns and quotes and
 * collapses whitespace. It then shifts spaces, punctuation and short word fragments across inline
 * tags so tag edges sit on word edges, and unwraps dividend_type and stock_type tags around listed
 * values. Finally it expands month abbreviations and splits lower-to-upper case joins. Rules run
 * in insertion order.
 */
package com.dorsadex.nlp.uima.preprocessor;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class DividendsRegexPreprocessor extends BaseRegexPreprocessor {

	@Override
	protected Collection<String> getRegexpReplacements() {
		return null;
	}

	@Override
	protected Map<String, String> getRegexpReplacement() {
		// LinkedHashMap keeps the order of the put calls, which decides which rule runs first.
		Map<String, String> result = new LinkedHashMap<>();

		result.put("\\r", ""); //carriage return
		result.put("\"", " "); //remove quotation mark
		result.put("(\\s|\t| )+", " "); //remove duplicated spaces and tabs

		result.put("<currency>( ?cents? ?)</currency>", "$1");
		// Pulls a trailing unit word inside the amount, e.g. "<amount>5</amount> cents" becomes
		// "<amount>5 cents</amount>".
		result.put("(</amount>)([ ]?cents?)", "$2$1");
		result.put("(?i)(</stock_type>)([ ]?shares?|[ ]?stock)([ \\.,!?])", "$2$1$3");

		result.put("(</[^>]+date>)( ?, \\d{4,4})", "$2$1");
		// Whitespace and punctuation just before a closing tag move after it, e.g. "<date>May 1,
		// </date>" becomes "<date>May 1</date>, ".
		result.put("([\\s\\-\\[\\];',./!@#%&*\\(\\)_\\{}:\"?\\\\]+)(</[^>]+>)", "$2$1");
		// Whitespace right after an opening tag moves in front of it.
		result.put("(<[^/>]+>)(\\s+)", "$2$1");
		// Up to three letters glued after a closing tag and followed by whitespace move inside,
		// e.g. "<currency>dollar</currency>s " becomes "<currency>dollars</currency> ".
		result.put("(</[^>]+>)([qwertyuiopasdfghjklzxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM]{1,3})(\\s)", "$2$1$3");
		// Up to three lowercase letters or digits right before an opening tag, after whitespace or
		// '>', move inside it, e.g. " ab<x>" becomes " <x>ab".
		result.put("(\\s|>)([qwertyuiopasdfghjklzxcvbnm0123456789]{1,3})(<[^/>]+>)", "$1$3$2");

		// Repeats the punctuation move without whitespace, now working on text already changed by
		// the rules in between.
		result.put("([\\-\\[\\];',./!@#%&*\\(\\)_\\{}:\"?\\\\]+)(</[^>]+>)", "$2$1");

		result.put("(</ex_date>)( ?, \\d{4,4})", "$2$1");
		// These three rules move single spaces out of tags: from after an opening tag to before
		// it, and from before a closing tag to after it.
		result.put("(<[^/>]+>)([ ])", "$2$1");
		result.put("([ ])(</[^>]+>)", "$2$1");
		result.put("( )(</[^>]+>)", "$2$1");

		// Ordinal suffixes after a closing tag move inside, e.g. "<x>3</x>rd " becomes "<x>3rd</x>
		// ".
		result.put("(</[^>]+>)(rd|nd|th)( )", "$2$1$3");
		// Each abbreviation must be followed by a space, so "Sept." at the very end of the text
		// stays as it is.
		result.put("Sept\\. ", "September ");
		result.put("Oct\\. ", "October ");
		result.put("Nov\\. ", "November ");
		result.put("Dec\\. ", "December ");
		result.put("Jan\\. ", "January ");
		result.put("Feb\\. ", "February ");
		result.put("Mar\\. ", "March ");
		result.put("Apr\\. ", "April ");
		result.put("Jun\\. ", "June ");
		result.put("Jul\\. ", "July ");
		result.put("Aug\\. ", "August ");

		// The tags are removed only when the whole content is one listed value, so
		// "<dividend_type>cash</dividend_type>" becomes "cash" while "<dividend_type>cash
		// dividend</dividend_type>" keeps its tags.
		result.put("<dividend_type>(arter|cash|[Dd]ividend|ecord|first interim|for October 2014|forSeptember|interim|June|November|oct|Oct|oct 14|October|October 2014|” rati|represents|respect of Octobe|sep 14|September|September 14|September 2014|September 30, 2014|share|ss C|trading|utral” ra|year|declared|December|month|3Q2014|today|increased|authorized|paid|of|a|well|unitholders|unit|traded|the|that|Stockholders|respect of October|rate|products|previously|Preferred|Power|payment|payable|Ordinary|nov 14|January|Insurance|increase|Francs|Fourth|fourth|for|DIvidend|consecutive|company|common|Board|been|basis|approved|75|60|2014|announced)</dividend_type>","$1");
		// Same unwrapping as the rule above, applied to stock_type tags with their own list of
		// values.
		result.put("<stock_type>(\\$|almost ce|a share|capital|center|depository share|Directors|dividend|each share|e of ap|expressed|following|for|iShares Premium Money Market|l dividend|limited partner|mandatory convertible preferred stock|Mandatory Convertible Preferred Stock, Series A-1|million|million in O|Monthly Income Preferred Stock|new analysis|number of|of|on|outstanding share|paid|par value common|payable|PDL|Pengrowth|per|Perpetual, Non-Cumulative Preferred Stock, Series A|per share|per share.|per-share|per share on|per unit|quarter|quarterly|share|Share|stock|to|unit|Unit|5.75 percent Series A Mandatory Convertible Junior Non-voting Preferred shares|8.00% Series A Cumulative Redeemable Preferred Stock|8.125% Series A Cumulative Redeemable Preferred Stock)</stock_type>","$1");

		result.put("(</?)announcement_date_new(>)", "$1announcement_date$2");

		// Runs after all tag edits, e.g. "perShare" becomes "per Share".
		result.put("([a-z])([A-Z])", "$1 $2");
		result.put("&amp;", "&");

		return result;
	}
}
