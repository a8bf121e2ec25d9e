package za.ac.sydario.ctext.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Manager for Regex expressions
 */
public class RegexManager {

    /**
     * Match a Java-compatible regular expression to a string
     * @param regexString Java-compatible regex expression as string
     * @param stringToMatch String which should be checked against the regular expression
     * @return Regex Matcher that can be used to retrieve the result of the matching process
     * @see Matcher
     */
    public Matcher matchRegex(String regexString, String stringToMatch) {
        Pattern p = getRegex(regexString);
        return (p.matcher(stringToMatch));
    }

    /**
     * In this overload the cache key is "(?i)"+regex for case-insensitive patterns, and no
     * UNICODE_CHARACTER_CLASS flag is used.
     */
    public Matcher matchRegex(String regexString, String stringToMatch, boolean caseSensitive) {
        Pattern p = getRegex(regexString, caseSensitive);
        return (p.matcher(stringToMatch));
    }

    /**
     * Replace all occurrences of a Java-compatible regular expression with replacement text
     * @param regexString Java-compatible regex expression as string
     * @param stringToMatch String which should be checked against the regular expression
     * @param replacementForMatch String with which occurrences of the regex should be replaced
     * @return String with all occurrences of the regex replaced with the given string
     */
    public String replaceRegex(String regexString, String stringToMatch, String replacementForMatch) {
        // replaceAll treats '$' and '\' in the replacement specially, so literal text containing
        // them must be quoted.
        Matcher match = matchRegex(regexString, stringToMatch);
        return (match.replaceAll(replacementForMatch));
    }

    /**
     * Adds a Java-compatible regular expression to the cache so that it can be used later
     * @param pattern Java-compatible regex expression as string
     * @param caseSensitive Whether the regex should be case sensitive or not
     */
    public void addPattern(String pattern, boolean caseSensitive) {
        // This method uses a "/i" suffix for the key, while getRegex uses a "(?i)" prefix, so the
        // two do not share case-insensitive entries.
        String key = caseSensitive ? pattern : pattern + "/i";
        Pattern p = CACHED_REGEXES.get(key);
        try {
            if (p == null) {
                p = caseSensitive ? Pattern.compile(pattern) : Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
                CACHED_REGEXES.put(key, p);
            }
        } catch (PatternSyntaxException e) {
            // An invalid pattern is only reported; nothing is cached and no exception reaches the
            // caller.
            System.out.println("Invalid regular expression in RegexManager. Correct the Regex.");
            System.out.println(e.getMessage());
        }
    }

    /**
     * Match a Java-compatible regular expression to a string and split the string into the parts
     * that are unmatched
     * @param regexString Java-compatible regex expression as string
     * @param stringToMatch String which should be checked against the regular expression
     * @return Array containing all of the fragments of the string which do not match the regular
     *         expression, split by the pattern
     */
    public String[] splitRegex(String regexString, String stringToMatch) {
        Pattern p = getRegex(regexString);
        return (p.split(stringToMatch));
    }

    public static Pattern getRegex(String regexString, boolean caseSensitive) {

        // A null or empty regex is rejected with IllegalArgumentException. Invalid syntax throws
        // PatternSyntaxException, which is not caught here.
        if (regexString != null && !regexString.isEmpty()) {
            // The case-sensitive key is marked, so it never meets the bare key of the
            // one-argument getRegex, which compiles with other flags.
            String key = (caseSensitive ? "(?-i)" : CASE_INSENSITIVE) + regexString;
            Pattern p = CACHED_REGEXES.get(key);
            if (p == null) {
                p = caseSensitive ? Pattern.compile(regexString) : Pattern.compile(regexString, Pattern.CASE_INSENSITIVE);
                CACHED_REGEXES.put(key, p);
            }
            return (p);
        } else {
            throw new IllegalArgumentException();
        }
    }

    protected static Pattern getRegex(String regexString) {

        if (regexString != null && !regexString.isEmpty()) {
            // The cache is a plain HashMap with no locking; concurrent first use from several
            // threads is unguarded.
            Pattern p = CACHED_REGEXES.get(regexString);
            if (p == null) {
                // UNICODE_CHARACTER_CLASS makes \s, \w and \p{Punct}-style classes follow Unicode
                // rather than ASCII.
                p = Pattern.compile(regexString, Pattern.UNICODE_CHARACTER_CLASS);
                CACHED_REGEXES.put(regexString, p);
            }
            return (p);
        } else {
            throw new IllegalArgumentException();
        }
    }

    // Cached regex patterns
    private static final Map<String, Pattern> CACHED_REGEXES = new HashMap<>();
    private static final String CASE_INSENSITIVE = "(?i)";
}
