package za.ac.sydario.ctext.utils;

/**
 * CoreTechnology indicates which of the core technologies in CTexT is currently being trained and/or used
 */
public enum CoreTechnology {
    TOK("Tokeniser", "TOK"),
    SENT("Sentence separator", "SENT"),
    PC("Phrase chunker", "PC"),
    POS("Part of speech", "POS"),
    UPOS("Universal part of speech", "UPOS"),
    NER("Named entity recogniser", "NER"),
    LID("Language identifier", "LID"),
    OCR("Optical character recognition", "OCR"),
    LEMMA("Lemmatiser", "LEMMA"),
    MORPH("Morph analysis", "MORPH"),
    NONE("Undefined", "NA");

    /**
     * Retrieve a CoreTechnology instance based on the CoreTechnology identifier
     * @param identifier Abbreviation or full name of the core technology
     * @return CoreTechnology instance for the identifier
     */
    public static CoreTechnology getCoreTechnologyFromText(String identifier) {

        // A null identifier throws NullPointerException here. Surrounding double quotes are
        // stripped after trimming, so "\"POS\"" matches POS.
        identifier = identifier.trim();
        identifier = Utils.trimCharacters(identifier, '"');

        // Matching is case-insensitive against both the abbreviation and the full name, in
        // declaration order; the first hit wins.
        for (CoreTechnology t : CoreTechnology.values()) {
            if (identifier.equalsIgnoreCase(t.abbreviation) || identifier.equalsIgnoreCase(t.full)) {
                return t;
            }
        }

        // Unknown text maps to NONE rather than throwing, so callers must test for NONE.
        return CoreTechnology.NONE;
    }

    // - Properties -------------------------------------------

    /**
     * Retrieve the full name of the core technology
     * @return String containing the full name
     */
    public String getFullName() {

        return (this.full);
    }

    /**
     * Retrieve the abbreviated name of the core technology
     * @return String containing the abbreviation
     */
    public String getAbbreviation() {

        return (this.abbreviation);
    }

    // - Construction -----------------------------------------

    /**
     * Constructor for the enum constants
     */
    private CoreTechnology(String full, String abbreviation) {

        this.full = full;
        this.abbreviation = abbreviation;
    }

    // - Private fields ---------------------------------------

    private final String full;
    private final String abbreviation;

} // CoreTechnology
