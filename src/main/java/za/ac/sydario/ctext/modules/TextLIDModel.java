/*
 * Turns one text sample into a table of character n-gram frequencies for language identification,
 * with the n-gram length N taken from LIDModel. The constructor only stores the text;
 * generateModel must be called before getNGrams or getTotalGrams return filled results.
 */
package za.ac.sydario.ctext.modules;

import java.util.HashMap;
import java.util.Map;

import za.ac.sydario.ctext.utils.RegexManager;
import za.ac.sydario.ctext.utils.Utils;

public class TextLIDModel extends LIDModel {
    private static final String TEXT_EXCEPTION = "Cannot create TextLIDModel instance. Text is null";
    private HashMap<String, Double> text_ngrams = null;
    private int total_n_grams = 0;
    private String text = null;

    /**
     * Rejects null or blank text with an IllegalArgumentException, so a constructed instance
     * always has text and an empty map.
     */
    public TextLIDModel(String text, RegexManager regex_manager) throws IllegalArgumentException {
        if(!Utils.isStringNullOrWhitespace(text)) {
            this.text = text;
            text_ngrams = new HashMap<String, Double>();
        } else {
            throw new IllegalArgumentException(TEXT_EXCEPTION);
        }
    }

    public HashMap<String, Double> getNGrams() {
        return text_ngrams;
    }

    public int getTotalGrams() {
        return total_n_grams;
    }

    public void generateModel() throws Exception {
        if(text == null)
            return;

        // Trimmed and lower-cased, then left-padded with spaces to at least six characters, so
        // "ab" becomes "    ab".
        text = text.strip().toLowerCase();
        text = String.format("%6s", text);

        // Slides a window of N characters one position at a time; a string of length L gives L - N
        // + 1 windows.
        for(int i = 0; i <= text.length() - N; i++){
            String n_gram = text.substring(i, i + N);

            text_ngrams.put(n_gram, text_ngrams.getOrDefault(n_gram, 0.0) + 1.0);

            ++total_n_grams;
        }

        // Turns the counts into relative frequencies that add up to 1; with 4 windows, an n-gram
        // seen twice gets 0.5.
        for(Map.Entry<String, Double> n_gramEntry : text_ngrams.entrySet()) {
            text_ngrams.put(n_gramEntry.getKey(), n_gramEntry.getValue() / total_n_grams);
        }
    }
}
