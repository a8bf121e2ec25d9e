/*
 * Splits raw text into sentences using regular expressions applied to whitespace-separated tokens.
 * Apostrophes are normalised first; then tokens are joined back together until one ends in final
 * punctuation and passes a series of checks on it and on the token that follows. The JSON result
 * is a flat array of sentence strings. convertToFoliaParagraph turns that array into sentences of
 * words and locates each word in the original text to give it an offset. Pattern matching goes
 * through the RegexManager carried by the parameters, and the capitalisation rule depends on
 * whether the language is conjunctive.
 */
package za.ac.sydario.ctext.modules;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;

import za.ac.sydario.ctext.CoreTech;
import za.ac.sydario.ctext.CoreTechManager;
import za.ac.sydario.ctext.CoreTechParameters;
import za.ac.sydario.ctext.io.schema.P;
import za.ac.sydario.ctext.io.schema.S;
import za.ac.sydario.ctext.io.schema.W;
import za.ac.sydario.ctext.utils.CoreTechnology;
import za.ac.sydario.ctext.utils.Language;
import za.ac.sydario.ctext.utils.NormaliseText;
import za.ac.sydario.ctext.utils.Utils;

public class SentenceSeparator extends CoreTech {

	public static final String TECHNOLOGY_NAME = "Sentence Separator";

	/**
	 * Matches a curly or back-tick apostrophe before n, k, s, t or e followed by whitespace, when
	 * it stands at the start, after whitespace and an optional word, or after an opening bracket
	 * or quote.
	 */
	private static final String NORMALISE_ENCLITIC = "(^|\\s+(?:\\w+)?|[\\[{\\(\\<\"\\”\\“`’])[’`]([nkste]\\s+)"; 
    private static final String NORMALISE_DIMIN = "(\\w+)[’`](\\w+)"; //needs to follow the previous regex

    /**
     * True when a token ends in an ellipsis, a full stop, "!" or "?", optionally followed by one
     * closing bracket or quote, or by two or more dots; for example "end." or "Really?\"".
     */
    private static final String TEST_FINAL_PUNCT = "[….!?]([\\]}\\)>\\\"\\”\\“]|\\.{2,})?$";
    /**
     * Tokens made of letter or digit runs separated by dots, such as "U.S.A." or "3.2".
     */
    private static final String TEST_ALPHANUMERIC_W_STOPS = "^([\\p{L}\\p{N}]+\\.)+([\\p{L}\\p{N}])?$";
    /**
     * Runs of digits, "i" or "I" each closed by a dot, such as "12.", "iii." or "1.2.".
     */
    private static final String TEST_DIGIT = "^((\\d|i|I)+\\.)+$";
    /**
     * Only capital-letter initials, such as "J.R.".
     */
    private static final String TEST_INITIALS = "^([\\p{Lu}]\\.)+$";
    private static final String REPLACE_PUNCT_START = "^[…!?,:;{}\\\\[\\\\]()<>\\\\/\\\"\"\\”\\“\'`’]+";
    private static final String REPLACE_PUNCT_END = "[…!?,:;{}\\\\[\\\\]()<>\\\\/\\\"\"\\”\\“\'`’]+$";
    private static final String SPLIT_TOKENS = "[\\s]+";

    /**
     * In disjunctive languages the next token must start with a capital letter or an opening
     * bracket or quote.
     */
    private static final String TEST_INIT_CAP_AF_DISJ = "^([\\p{Lu}\\[{\\(>\\\"”“`’\'])";
    /**
     * Conjunctive languages also allow a lower-case prefix before the capital, so a token like
     * "eThekwini" counts as sentence-initial.
     */
    private static final String TEST_INIT_CAP_CONJ = "^(\\p{Ll}*[\\p{Lu}\\[{\\(>\\\"”“`’\'])";

    public JSONArray processString(String stringToProcess, CoreTechParameters params) throws IOException {

        JSONArray toReturn = new JSONArray();

        try{

            // Blank input yields [""], a one-element array, without any regex work.
            if(Utils.isStringNullOrWhitespace(stringToProcess)){ // Empty string passed
    
                toReturn.put(""); // return an empty string
                return toReturn;
                
            }
    
            return performSentSep(stringToProcess, params);

        }
        catch(OutOfMemoryError e){

            throw new IOException(e);

        }

    }

    /**
     * Works on the paragraph's string form, so the returned paragraph is newly built from the
     * separated sentences rather than from the input's words.
     */
    public P processFoliaParagraph(final P paragraphToProcess, final CoreTechParameters params) throws IOException {

        JSONArray result = processString(paragraphToProcess.toString(), params);

        return convertToFoliaParagraph(result, paragraphToProcess);

    }

    public P convertToFoliaParagraph(final JSONArray result, final P originalParagraph){

        P para = new P();
        S sent = new S();

        String originalString = originalParagraph.toString();

        // Search position in the original string; it moves past each word that is found, so
        // repeated words map to successive occurrences.
        int offset = 0;

        for(Object el: result){

            String stringElement = el.toString();

            if(Utils.isStringNullOrWhitespace(stringElement)){
                continue;
            }

            String[] words = stringElement.split("\\s+");

            // Word ids restart at 1 in every sentence.
            int word_id = 1;

            for(String w: words){

                W word = new W();
                word.setText(w);
                // For the original "Hi. Hi.", the first "Hi." is found at 0 and the offset becomes
                // 3, so the second is found at 4. A word that normalisation changed may not be
                // found; it then gets -1 and the search position stays where it was.
                int index = originalString.indexOf(w, offset);
                word.setOffset(index);
                if(index >= 0)
                    offset = index + w.length(); // continue searching after this word
                word.setid(word_id++);

                sent.getW().add(word);

            }

            if(!sent.getW().isEmpty()){
                para.getSentences().add(sent);
            }

            sent = new S();

        }

        return para;

    }

    public ArrayList<Language> getAvailableLanguages(){

        return availableLanguages();

    }

    public String getStandardName(){
        return TECHNOLOGY_NAME;
    }

    public String getShortName(){

        return CoreTechnology.SENT.getAbbreviation();

    }

    public boolean isVariantName(String variant){

        String value = variant.trim().toLowerCase(Locale.ENGLISH);

        switch(value){
            
            case "2":
            case "sent":
            case "sentence separator":
            case "sentenceseparator":
                return true;
            default:
                return false;

        }

    }

    private ArrayList<Language> availableLanguages(){

        ArrayList<Language> lang = new ArrayList<Language>();

        // A fixed set of eleven languages; no model files are needed.
        lang.add(Language.AF);
        lang.add(Language.EN);
        lang.add(Language.NR);
        lang.add(Language.NSO);
        lang.add(Language.SS);
        lang.add(Language.ST);
        lang.add(Language.TN);
        lang.add(Language.TS);
        lang.add(Language.VE);
        lang.add(Language.XH);
        lang.add(Language.ZU);

        return lang;

    }

    /**
     * Looks up a loaded instance through CoreTechManager by this technology's name and the given
     * language.
     */
    public static final CoreTech getSentenceSeparator(Language lang){

        CoreTechParameters tempParams = new CoreTechParameters(TECHNOLOGY_NAME, lang);
        return CoreTechManager.getLoadedCoreTechForLang(tempParams);

    }

    private JSONArray performSentSep(final String stringToProcess, final CoreTechParameters params){

        JSONArray toReturn = new JSONArray();

        String textToSplit = normaliseText(stringToProcess, params);

        String[] tokens = params.regexManager.splitRegex(SPLIT_TOKENS, textToSplit);

        // The language setting decides which capitalisation rule the token after a candidate
        // boundary must meet.
        String initCapToMatch = params.getLanguage().getIsConjunctive() ? TEST_INIT_CAP_CONJ : TEST_INIT_CAP_AF_DISJ;

        StringBuilder sentence = new StringBuilder();

        for(int iTok = 0; iTok < tokens.length; iTok++){

            String current = tokens[iTok];
            // The empty string stands in for "no next token" at the end.
            String next = iTok + 1 < tokens.length ? tokens[iTok + 1] : "";

            if(sentence.length() > 0)
                sentence.append(" "); //Tokens are joined by a single space

            sentence.append(current);

            // A last token without final punctuation is left in the builder, and the step after
            // the loop still emits it as a sentence.
            if(iTok + 1 == tokens.length){ //last token of segment

                if(!params.regexManager.matchRegex(TEST_FINAL_PUNCT, current).find()){ //no obvious final punctuation

                    continue;

                }

                if(iTok == 0){ //first token in segment

                    //A single token that is a number, roman numeral or alphanumeric with stops does not form a sentence

                    if(params.regexManager.matchRegex(TEST_DIGIT, current).find() || params.regexManager.matchRegex(TEST_ALPHANUMERIC_W_STOPS, current).find())
                        continue;

                }

                toReturn.put(sentence.toString().trim());
                sentence = new StringBuilder();

            }
            else{

                // Every non-final token must end in final punctuation before any boundary test
                // runs; the checks below are ordered, and each continue keeps the sentence open.
                if(!params.regexManager.matchRegex(TEST_FINAL_PUNCT, current).find())
                    continue;

                // A following new-line token ends the sentence even if the next word is not
                // capitalised.
                if(next.contentEquals(Utils.NEW_LINE)){

                    toReturn.put(sentence.toString().trim());
                    sentence = new StringBuilder();
                    continue;

                }

                //Token is a range of initials
                if(params.regexManager.matchRegex(TEST_INITIALS, current).find())
                    continue;

                //Case Match
                boolean caseMatch = params.regexManager.matchRegex(initCapToMatch, next).find();

                // For example, "end." followed by "and" in a disjunctive language does not split,
                // because "and" starts lower case.
                if(!caseMatch)
                    continue;

                //Leading and trailing punctuation is stripped before the token is checked further;
                //a token made up of punctuation only ends the sentence

                String noPunct = params.regexManager.replaceRegex(REPLACE_PUNCT_START, current, "");

                noPunct = params.regexManager.replaceRegex(REPLACE_PUNCT_END, noPunct, "");

                // A token such as "!!" or "?)" becomes empty here and ends the sentence.
                if(Utils.isStringNullOrWhitespace(noPunct)){

                    toReturn.put(sentence.toString().trim());
                    sentence = new StringBuilder();
                    continue;

                }

                if (params.getLanguage().getIsAbbreviation(noPunct))
                    continue;

                //A leading number, roman numeral or alphanumeric with stops does not end a sentence

                if(iTok == 0 && (params.regexManager.matchRegex(TEST_DIGIT, current).find() || params.regexManager.matchRegex(TEST_ALPHANUMERIC_W_STOPS, current).find()))
                    continue;

                //all validity checks have passed, add current contents of sentence builder to the return list

                toReturn.put(sentence.toString().trim());
                sentence = new StringBuilder();

            }

        }

        // Emits whatever is left after the last token, so text without closing punctuation still
        // yields a final sentence.
        if(sentence.length() > 0){
    
            toReturn.put(sentence.toString().trim());
    
        }

        return toReturn;

    }

    /**
     * Returns "" for blank text; otherwise general normalisation runs first, then the apostrophe
     * rewrites.
     */
    private String normaliseText(final String textToTokenise, final CoreTechParameters params){

        if(Utils.isStringNullOrWhitespace(textToTokenise))
            return "";

        String toReturn = NormaliseText.normaliseString(textToTokenise);

        // "$1'$2" keeps the captured context and only swaps the apostrophe for a straight one, as
        // in "’n boek" becoming "'n boek".
        toReturn = params.regexManager.replaceRegex(NORMALISE_ENCLITIC, toReturn, "$1'$2");
        // Handles apostrophes between word characters, as in "Anna’tjie" becoming "Anna'tjie".
        toReturn = params.regexManager.replaceRegex(NORMALISE_DIMIN, toReturn, "$1'$2");

        return toReturn;

    }

}
