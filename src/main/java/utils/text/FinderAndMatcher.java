/*
 * Defines a regex matcher contract on top of MatchResult, adding repeated searching, named-group
 * lookup, replacement appending and access to the searched text and pattern.
 */
package utils.text;

import java.util.regex.MatchResult;

public interface FinderAndMatcher extends MatchResult
{
	boolean find();
    boolean find(int start);
    
	int start(int group);
	int end(int group);
	String group(int group);

	String group(String name);

	FinderAndMatcher matcher(String input);

	void appendReplacement(StringBuffer sb, String replacement);
    void appendTail(StringBuffer sb);

    String getText();
    void setText(String text);

    String getRegexp();
}
