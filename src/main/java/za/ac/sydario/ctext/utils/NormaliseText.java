package za.ac.sydario.ctext.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;

/**
 * Utility class for normalising text values
 */
public final class NormaliseText {
    /**
     * The order matters: whitespace is trimmed and collapsed before punctuation is mapped. Each
     * pattern is compiled with UNICODE_CHARACTER_CLASS, so \s also matches Unicode spaces.
     */
    private static final ArrayList<KeyValuePair<String, String>> REPLACE_REGEXES = new ArrayList<>(Arrays.asList(
            // Replace non-breaking spaces with a normal space
            new KeyValuePair<String, String>("[\u00A0\u00A0]", " "),
            // Empty lines consisting only of whitespace
            new KeyValuePair<String, String>("^\\s+$", ""),
            // Trim the start of the string
            new KeyValuePair<String, String>("^\\s+", ""),
            // Trim the end of the string
            new KeyValuePair<String, String>("\\s+$", ""),
            // Replace all between-word whitespace with single spaces
            new KeyValuePair<String, String>("\\s+", " "),
            // Replace all invalid apostrophes
            new KeyValuePair<String, String>("[\u02B9\u02BB\u02BC\u02BD\u02C8\u030D\u0312\u0313\u0314\u0315\u2018\u2019\u201A\u201B`]", "\'"),
            // Replace all invalid quotation marks
            new KeyValuePair<String, String>("[\u02DD\u02EE\u030B\u030E\u030F\u201C\u201D\u201E\u201F]", "\""),
            // Replace all ellipsis with 3 periods
            new KeyValuePair<String, String>("\u2026", "..."),
            // Normalise hyphens and dashes
            new KeyValuePair<String, String>("[\u00AD\u2013\u2014\u2212-]", "-"),
            // Expand the single-character 'n
            new KeyValuePair<String, String>("\u0149", "\'n")
    ));

    private static final RegexManager re_matcher = new RegexManager();

    /**
     * Normalise a string by replacing substrings with known regex statements
     *
     * @param tokenString String to be normalised
     * @return Normalised string
     */
    public static String normaliseString(String tokenString) {
        // Null, empty and whitespace-only input is returned unchanged rather than emptied.
        if (Utils.isStringNullOrWhitespace(tokenString))
            return tokenString;

        // Replace all the given substrings
        for (KeyValuePair<String, String> replaceRegex : REPLACE_REGEXES)
            tokenString = re_matcher.replaceRegex(replaceRegex.getKey(), tokenString, replaceRegex.getValue());

        // Remove all control characters
        Matcher controlChars = re_matcher.matchRegex("(\\p{Cntrl})", tokenString);
        // Each control character found is removed from the whole string using its text as a regex.
        // Finding continues on the original matcher, so a repeated character is replaced again
        // with no effect.
        while (controlChars.find()) {
            // Do not remove whitespace control characters
            String group = controlChars.group();
            // Tab, CR and LF are kept. Earlier whitespace collapsing has already turned these into
            // spaces.
            if (!re_matcher.matchRegex("[\\s\\t\\r\\n]", group).matches())
                tokenString = re_matcher.replaceRegex(group, tokenString, "");
        }
        return tokenString;
    }
}
