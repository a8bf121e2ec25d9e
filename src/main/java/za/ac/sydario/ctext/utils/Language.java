package za.ac.sydario.ctext.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Locale;

/**
 * Language indicates which language was detected in a text segment and also provides language-
 * specific information for the application to use.
 */
public enum Language {
    AF("Afrikaans", "AF", "AFR", false),
    EN("English", "EN", "ENG", false),
    NR("isiNdebele", "NR", "NBL", true),
    XH("isiXhosa", "XH", "XHO", true),
    ZU("isiZulu", "ZU", "ZUL", true),
    NSO("Sesotho sa Leboa", "NSO", "NSO", false),
    ST("Sesotho", "ST", "SOT", false),
    TN("Setswana", "TN", "TSN", false),
    SS("Siswati", "SS", "SSW", true),
    VE("Tshivenḓa", "VE", "VEN", false),
    TS("Xitsonga", "TS", "TSO", false),
    NONE("Undefined", "NA", "NA", false);

    /**
     * Retrieve a language instance based on ISO 639-1 or ISO 639-3 codes or the full language name
     * @param identifier Language identifier
     * @return Language instance for the identifier
     */
    public static Language getLanguageFromText(String identifier) {

        // A null identifier throws NullPointerException; quotes around the code are removed after
        // whitespace trimming.
        identifier = identifier.trim();
        identifier = Utils.trimCharacters(identifier, '"');

        // NSO uses the same string for both codes, and NONE matches "NA" or "Undefined" like any
        // other constant.
        for (Language l : Language.values()) {
            if (identifier.equalsIgnoreCase(l.iso2) || identifier.equalsIgnoreCase(l.iso3)
                    || identifier.equalsIgnoreCase(l.full)) {
                return l;
            }
        }

        return Language.NONE;
    }

    /**
     * Checks whether the provided string is known as an abbreviation in the language
     * @param s String value to be tested
     * @return True if the string is an abbreviation in the language
     */
    public boolean getIsAbbreviation(String s) {

        // The list is loaded lazily on first use. Enum constants are shared singletons, so this
        // state is global and the check-then-load is not synchronized.
        if (abbreviationsAvailable && abbreviations == null)
            initAbbreviations();
        // Both the exact string and its lower-cased form are checked, so "Mr" matches a stored
        // "mr" but "MR" does not match a stored "Mr".
        if (abbreviationsAvailable)
            return (abbreviations.contains(s) || abbreviations.contains(s.toLowerCase(Locale.getDefault())));
        else
            return (false);
    }

    // - Properties -------------------------------------------

    /**
     * Retrieve the full name of the language
     * @return String containing the full name
     */
    public String getFullName() {

        return (this.full);
    }

    /**
     * Retrieve the ISO 639-1 identifier for the language
     * @return String containing the code
     */
    public String getISO2() {

        return (this.iso2);
    }

    /**
     * Retrieve the ISO 639-3 identifier for the language
     * @return String containing the code
     */
    public String getISO3() {

        return (this.iso3);
    }

    /**
     * Indicates whether the language forms conjunctive words
     * @return True if conjunctive
     */
    public boolean getIsConjunctive() {

        return (this.isConjunctive);
    }

    // - Construction -----------------------------------------

    /**
     * Constructor for the enum constants
     */
    private Language(String full, String iso2, String iso3, boolean isConjunctive) {

        this.full = full;
        this.iso2 = iso2;
        this.iso3 = iso3;
        this.isConjunctive = isConjunctive;
    }

    // - Implementation ---------------------------------------

    private void initAbbreviations() {

        // The resource name is built from the ISO 639-1 code, e.g. "abbv/AF.abbreviations.txt" for
        // AF.
        InputStream resourceStream = Language.class.getClassLoader().getResourceAsStream("abbv/" + iso2 + ".abbreviations.txt");

        if (resourceStream != null) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(resourceStream, "UTF-8")))
            {
                // This guard keeps a set that was already started if loading is entered again.
                if (abbreviations == null)
                    abbreviations = new HashSet<>(4096);

                String line;
                while ((line = reader.readLine()) != null) {
                    // Blank lines are skipped and entries are trimmed, so stored abbreviations
                    // carry no surrounding whitespace.
                    if (!Utils.isStringNullOrWhitespace(line))
                        abbreviations.add(line.trim());
                }
            } catch (IOException e) {
                // On a read error the flag is cleared, so later lookups return false even if some
                // lines were already added.
                abbreviationsAvailable = false;
            }
        } else {
            // A missing resource is remembered through the flag, so the lookup is not retried on
            // later calls.
            abbreviationsAvailable = false;
        }
    }

    // - Private fields ---------------------------------------

    private boolean abbreviationsAvailable = true;
    private boolean isConjunctive = false;
    private HashSet<String> abbreviations = null;

    private final String full;
    private final String iso2;
    private final String iso3;

} // Language
