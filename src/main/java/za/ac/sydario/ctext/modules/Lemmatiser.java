/*
 * Assigns a lemma to every token of a text, using a serialised lemmatiser model and the POS tagger
 * for the same language. The model and tagger are loaded lazily on first use and kept for later
 * calls; a null lemmatiser field means nothing is loaded yet. processString has the tagger
 * tokenise and tag the text, converts the result to a paragraph, and lemmatises it word by word.
 * It returns one JSON array per sentence, each holding {word: lemma} objects.
 * convertToFoliaParagraph rebuilds a paragraph from that JSON shape.
 */
package za.ac.sydario.ctext.modules;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import lemming.lemma.LemmaInstance;
import lemming.lemma.Lemmatizer;

import marmot.morph.Word;
import marmot.util.FileUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import za.ac.sydario.ctext.CoreTech;
import za.ac.sydario.ctext.CoreTechManager;
import za.ac.sydario.ctext.CoreTechParameters;
import za.ac.sydario.ctext.io.schema.Lemma;
import za.ac.sydario.ctext.io.schema.P;
import za.ac.sydario.ctext.io.schema.S;
import za.ac.sydario.ctext.io.schema.W;
import za.ac.sydario.ctext.utils.CoreTechnology;
import za.ac.sydario.ctext.utils.Language;
import za.ac.sydario.ctext.utils.Utils;

public class Lemmatiser extends CoreTech {

    public Lemmatiser() {

        models_dir = "lemma";
    }

    @Override
    public String getStandardName() {
        return CoreTechnology.LEMMA.getFullName();
    }

    @Override
    public String getShortName() {
        return CoreTechnology.LEMMA.getAbbreviation();
    }

    @Override
    public boolean isVariantName(String variant) {
        // Matching ignores case and outer whitespace, and both spellings are accepted. A null
        // variant throws NullPointerException.
        String value = variant.trim().toLowerCase(Locale.ENGLISH);
        switch (value) {
            case "9":
            case "lemma":
            case "lemmatiser":
            case "lemmatizer":
                return true;
            default:
                return false;
        }
    }

    @Override
    public JSONArray processString(String stringToProcess, CoreTechParameters params) throws IOException {
        try {
            JSONArray toReturn = new JSONArray();

            // If the string is empty, return a single sentence with an empty token.
            if (Utils.isStringNullOrWhitespace(stringToProcess)) {
                JSONArray sentenceTokens = new JSONArray();
                sentenceTokens.put("");
                return toReturn.put(sentenceTokens);
            }

            // Load the language model
            if (lemmatiser == null && !loadLanguageModel(params)) {
                throw new IOException("Could not load the required language model");
            }

            // Tokenize, POS Tag and lemmatize 
            JSONArray tokeniserResult = posTagger.processString(stringToProcess, params);
            // The tagger's JSON is turned back into a paragraph built from the raw line, so
            // lemmatisation can run on tagged W objects.
            P paragraph = posTagger.convertToFoliaParagraph(tokeniserResult, Utils.textLineToParagraph(stringToProcess));
            paragraph = processFoliaParagraph(paragraph, params);

            // Create the JSONArray output
            for (S sent : paragraph.getSentences()) {
                JSONArray sentenceTokens = new JSONArray();
                for (W word : sent.getW()) {
                    JSONObject obj = new JSONObject();

                    // Each token becomes a one-entry object mapping its surface text to its lemma,
                    // so repeated words give separate objects, kept in order.
                    obj.put(word.getText(), word.getLemma().getValue());
                    sentenceTokens.put(obj);
                }
                toReturn.put(sentenceTokens);
            }
            return toReturn;
        } catch (OutOfMemoryError e) {
            throw new IOException(e);
        }
    }

    @Override
    public P processFoliaParagraph(P paragraphToProcess, CoreTechParameters params) throws IOException {
        // Check if parameters are valid
        if (paragraphToProcess == null || params == null || paragraphToProcess.getSentences().isEmpty()) {
            return paragraphToProcess;
        }
        // Load the language model
        if (lemmatiser == null && !loadLanguageModel(params)) {
            throw new IOException("Could not load the required lemmatisation language model.");
        }
        
        //Ensure the paragraph has been tokenised. If it has not, tokenise the paragraph
        if (!paragraphToProcess.getTokenised()) {
            paragraphToProcess = posTagger.processFoliaParagraph(paragraphToProcess, params);
        }

        for (S sent : paragraphToProcess.getSentences()) {
            // Only the first word of each sentence is checked. If it has no POS tag, the whole
            // paragraph is tagged.
            if (sent.getW().get(0).getPos() == null) { // In this case lemmatising will be more complicated,
                // so call the posTagger to do that work for us
                posTagger.processFoliaParagraph(paragraphToProcess, params);
            }

            // convert W to Word objects
            List<Word> words = new LinkedList<>();
            for (W word : sent.getW()) {
                // getPos must be non-null for every word at this point, or this line throws
                // NullPointerException.
                Word w = new Word(word.getText(), word.getPos().getValue());
                words.add(w);
            }
             
            // do lemmatisation
            for (int i = 0; i < words.size(); i++) {
                LemmaInstance lemIns = LemmaInstance.getInstance(words.get(i), true, false);
                String result = lemmatiser.lemmatize(lemIns);
                    
                Lemma lem = new Lemma();
                lem.setValue(result);
                sent.getW().get(i).setLemma(lem);
            }
        }
        return paragraphToProcess;
    }

    @Override
    public P convertToFoliaParagraph(JSONArray result, P originalParagraph) {
        // A new paragraph is built, and originalParagraph is not read.
        P para = new P();

        for (int i = 0; i < result.length(); i++) {
            S sent = new S();
            JSONArray el = result.getJSONArray(i);
            for (int j = 0; j < el.length(); j++) {
                // Non-object entries, such as the "" from blank input, are skipped, so [[""]]
                // converts to a paragraph with one empty sentence.
                if (el.get(j) instanceof JSONObject) {
                    JSONObject stringElement = (JSONObject) el.get(j);

                    W word = new W();
                    // each element holds a single word-to-lemma entry
                    String key = stringElement.keys().next();
                    word.setText(key);
                    String lemma_string = stringElement.getString(key);

                    Lemma lemma = new Lemma();
                    lemma.setValue(lemma_string);
                    word.setLemma(lemma);

                    sent.getW().add(word);
                }
            }
            para.getSentences().add(sent);
        }

        return para;
    }

    @Override
    public ArrayList<Language> getAvailableLanguages() {
        return availableLanguages();
    }

    @Override
    public void setFinishedProcessing(boolean value) {
        // The tagger is told too, since it does the tokenising and tagging for this module. It
        // stays null until a model has loaded.
        if (posTagger != null) {
            posTagger.setFinishedProcessing(value);
        }
        finishedProcessing = value;
    }

    private ArrayList<Language> availableLanguages() {
        ArrayList<Language> lang = new ArrayList<>();

        for (Language l : Language.values()) {
            if (modelAvailableForLanguage(l)) {
                lang.add(l);
            }
        }

        return lang;
    }

    /**
     * Fetches the already loaded lemmatiser for a language through CoreTechManager rather than
     * creating a new one.
     */
    public static CoreTech getLemmatiser(Language lang) {
        CoreTechParameters tempParams = new CoreTechParameters(CoreTechnology.LEMMA.getFullName(), lang);
        return CoreTechManager.getLoadedCoreTechForLang(tempParams);
    }

    private boolean modelAvailableForLanguage(Language lang) {
        if (lang == Language.NONE) {
            return false;
        }

        // Availability is judged by the file "<ISO2 upper-cased>.srl" under getModelPath(),
        // upper-cased with the default locale.
        File model_path = Paths.get(getModelPath(), lang.getISO2().toUpperCase(Locale.getDefault()) + ".srl").toFile();

        return model_path.exists();
    }

    private boolean loadLanguageModel(CoreTechParameters params) {
        // Fails fast for NONE or for a language with no model file.
        if (params.getLanguage() == Language.NONE || !isAvailableForLanguage(params.getLanguage())) {
            return false;
        }
        // Any failure, including the preventive memory exception and a failed cast, is stored on
        // params and reported as false. Callers then throw IOException.
        try {
            if (!Utils.hasSufficientMemory()) {
                throw Utils.getPreventiveMemoryException();
            }

            CoreTechParameters temp_params = new CoreTechParameters("pos", params.getLanguage());
            // The POS tagger for the same language is looked up by the name "pos".
            posTagger = CoreTechManager.getLoadedCoreTechForLang(temp_params);

            // The model is read from <resource path>/<models_dir>/<ISO2>.srl, using the ISO2 code
            // as returned, without case conversion.
            File model_path = Paths.get(Utils.getResourcePath(), models_dir, params.getLanguage().getISO2() + ".srl").toFile();

            // The lemmatiser is assigned last, so a failed load leaves it null and the next call
            // retries; posTagger may already be set by then.
            lemmatiser = (Lemmatizer) FileUtils.loadFromFile(model_path);
            return true;
        } catch (Throwable e) {
        
            params.setException(new Exception(e));
        }
        return false;
    }
    /**
     * Subfolder of the resource path that holds the .srl models. The constructor sets the same
     * value.
     */
    private String models_dir = "lemma";
    private Lemmatizer lemmatiser = null;
    private CoreTech posTagger = null;
}
