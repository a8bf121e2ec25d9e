/*
 * Labels each word with a phrase-chunk tag using a CRF++ model, relying on the POS tagger for the
 * part-of-speech column its features need. loadCRFTagger builds the CRF tagger and fetches the POS
 * tagger once per instance, and both processing entry points call it first. processString tags raw
 * text with the POS tagger, turns it into a paragraph, runs processFoliaParagraph and flattens the
 * result to JSON, which convertToFoliaParagraph reads back. processFoliaParagraph feeds one
 * sentence at a time through the tagger, so its token buffer is cleared between sentences.
 */
package za.ac.sydario.ctext.modules;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Locale;

import org.chasen.crfpp.Tagger;
import org.json.JSONArray;
import org.json.JSONObject;

import za.ac.sydario.ctext.CoreTech;
import za.ac.sydario.ctext.CoreTechManager;
import za.ac.sydario.ctext.CoreTechParameters;
import za.ac.sydario.ctext.io.schema.P;
import za.ac.sydario.ctext.io.schema.PhraseChunk;
import za.ac.sydario.ctext.io.schema.S;
import za.ac.sydario.ctext.io.schema.W;
import za.ac.sydario.ctext.utils.CRFLib;
import za.ac.sydario.ctext.utils.CoreTechnology;
import za.ac.sydario.ctext.utils.Language;
import za.ac.sydario.ctext.utils.Utils;

/**
 * Class for Phrase Chunking has dependencies on POSTagger for
 * getting PoS tags for words
 *
 */
public class PhraseChunker extends CoreTech {

    /**
     * Blank input gives [[""]] without loading any model. Otherwise the result holds one array per
     * sentence, each word a single-key object mapping its text to its chunk tag, or to "" when its
     * sentence was left untagged. OutOfMemoryError is rethrown wrapped in an IOException.
     */
    @Override
    public JSONArray processString(String stringToProcess,
                                   CoreTechParameters params)
            throws IOException {
        try {
            JSONArray toReturn = new JSONArray();

            if (Utils.isStringNullOrWhitespace(stringToProcess)) {
                JSONArray sentenceTokens = new JSONArray();
                sentenceTokens.put("");
                return toReturn.put(sentenceTokens);
            }

            if (!loadCRFTagger(params)) {
                throw new IOException("Could not initialise Phrase Chunker for "
                        + params.getLanguage().getFullName());
            }

            JSONArray tagResult = posTagger.processString(stringToProcess,
                    params);

            P paraResult = posTagger.convertToFoliaParagraph(tagResult,
                    Utils.textLineToParagraph(stringToProcess));

            paraResult = processFoliaParagraph(paraResult, params);

            for (S sent : paraResult.getSentences()) {
                JSONArray sentArray = new JSONArray();
                for (W word : sent.getW()) {
                    JSONObject obj = new JSONObject();
                    obj.put(word.getText(), word.getPhraseChunk() == null ? "" : word.getPhraseChunk().getValue());
                    sentArray.put(obj);
                }
                toReturn.put(sentArray);
            }
            return toReturn;
        } catch (OutOfMemoryError err) {
            throw new IOException(err);
        }
    }

    /**
     * Returns the given paragraph when every word already has a POS value, otherwise the POS
     * tagger's output, with chunk tags set on its words in place. Each sentence is tagged by
     * adding one feature line per word, parsing, and reading each token's best label with y2.
     */
    @Override
    public P processFoliaParagraph(final P paragraphToProcess,
                                   CoreTechParameters params)
            throws IOException {
        if (!loadCRFTagger(params)) {
            throw new IOException("Could not initialise Phrase Chunker for "
                    + params.getLanguage().getFullName());
        }

        crfTagger.clear();
        boolean fIsPoSTagged = true;

        // The break leaves only the inner loop, but once the flag is false the whole paragraph is
        // re-tagged anyway.
        for (S sent : paragraphToProcess.getSentences()) {
            for (W word : sent.getW())
                if (word.getPos() == null) {
                    fIsPoSTagged = false;
                    break;
                }
        }

        P toProcess;
        if (!fIsPoSTagged) {
            toProcess = posTagger.processFoliaParagraph(paragraphToProcess, params);
        } else
            toProcess = paragraphToProcess;

        for (S sent : toProcess.getSentences()) {
            crfTagger.clear();
            for (W word : sent.getW()) {
                // getFeaturesFromWord reads getPos(), which is why a paragraph with any untagged
                // word goes through the POS tagger first.
                crfTagger.add(getFeaturesFromWord(word));
            }
            if (!crfTagger.parse()) {
                throw new IOException("Error parsing string: " +
                        toProcess.toString());
            }

            // When the tagger's token count differs from the sentence's, tags cannot be aligned,
            // so the sentence is left without chunks.
            if (crfTagger.size() != sent.getW().size())
                continue;

            for (int i = 0; i < crfTagger.size(); ++i) {
                PhraseChunk pc = new PhraseChunk();
                String val = crfTagger.y2(i);
                pc.setValue(val);
                sent.getW().get(i).setPhraseChunk(pc);
            }

            crfTagger.clear();
        }

        return toProcess;
    }

    /**
     * Rebuilds a paragraph from processString's JSON: each inner array becomes a sentence and each
     * object's first key becomes a word whose value is its chunk tag. Non-object entries, such as
     * the "" placed for blank input, are skipped, yielding an empty sentence.
     */
    @Override
    public P convertToFoliaParagraph(JSONArray result, P originalParagraph) {
        P para = new P();
        for (int i = 0; i < result.length(); ++i) {
            S sent = new S();
            JSONArray el = result.getJSONArray(i);
            for (int j = 0; j < el.length(); ++j) {
                if (!(el.get(j) instanceof JSONObject))
                    continue;

                JSONObject stringElement = (JSONObject) el.get(j);

                W word = new W();

                String key = stringElement.keys().next();
                word.setText(key);

                String pc = stringElement.getString(key);
                if (pc != null) {
                    PhraseChunk chunk = new PhraseChunk();
                    chunk.setValue(pc);
                    word.setPhraseChunk(chunk);
                }

                sent.getW().add(word);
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
    public String getStandardName() {
        return TECHNOLOGY_NAME;
    }

    @Override
    public String getShortName() {
        return CoreTechnology.PC.getAbbreviation();
    }

    /**
     * Accepts "4", the abbreviation or the full name, ignoring case and surrounding spaces.
     */
    @Override
    public boolean isVariantName(String variant) {
        String value = variant.trim().toLowerCase(Locale.ENGLISH);
        switch (value) {
            case "4":
            case "pc":
            case "phrase chunker":
                return true;
        }
        return false;
    }

    /**
     * Passes the flag on to the POS tagger so the step this chunker depends on is marked too.
     */
    @Override
    public void setFinishedProcessing(boolean value) {
        if (posTagger != null)
            posTagger.setFinishedProcessing(value);

        finishedProcessing = value;
    }

    private ArrayList<Language> availableLanguages() {
        ArrayList<Language> lang = new ArrayList<>();
        for (Language l : Language.values()) {
            if (modelAvailableForLanguage(l))
                lang.add(l);
        }
        return lang;
    }

    /**
     * A language has a model when <ISO2>.PC.crf.model exists in the model folder; NONE never does.
     */
    private boolean modelAvailableForLanguage(Language lang) {
        if (lang == Language.NONE)
            return false;

        File model_path = Paths.get(getModelPath(),
                lang.getISO2() + ".PC.crf.model").toFile();
        return model_path.exists();
    }

    /**
     * Runs its setup only while crfTagger is null, so the POS tagger and model follow the language
     * of the first successful call and later calls reuse them. Returns false when the CRF native
     * libraries cannot be extracted; any other failure, including too little memory, is printed,
     * stored on params and also reported as false, which both callers turn into an IOException.
     */
    private boolean loadCRFTagger(CoreTechParameters params) {
        if (crfTagger != null)
            return true;

        if (!CRFLib.extractRequiredLibraryFiles()) {
            return false;
        }

        try {
            CoreTechParameters temp_params = new CoreTechParameters("pos",
                    params.getLanguage());

            posTagger = CoreTechManager.getLoadedCoreTechForLang(temp_params);

            if (!Utils.hasSufficientMemory()) {
                throw Utils.getPreventiveMemoryException();
            }

            File model_path = Paths.get(getModelPath(),
                    params.getLanguage().getISO2() + ".PC.crf.model").toFile();

            StringBuilder argument = new StringBuilder("-m ");
            argument.append(model_path.getAbsolutePath());
            // CRF++ options: -v3 turns on marginal probabilities and -n2 asks for the two best
            // label sequences; y2 later reads the best label per token.
            argument.append(" -v3 -n2");

            crfTagger = new Tagger(argument.toString());
            crfTagger.clear();
            return true;
        } catch (Throwable Ex) {
            System.err.append(Ex.toString());
            params.setException(new Exception(Ex));
            return false;
        }
    }

    /**
     * Builds the CRF input line: text, POS value, first four characters, then the last four in
     * reverse. "abantu" gives "abantu <pos> aban utna"; a word of four or fewer letters is
     * repeated whole and then fully reversed, so "into" gives "into <pos> into otni". Unlike the
     * NER trims, the length 4 is fixed here.
     */
    private String getFeaturesFromWord(W word) {
        StringBuilder feature = new StringBuilder(word.getText());

        feature.append(" ");
        feature.append(word.getPos().getValue());
        feature.append(" ");

        int length = word.getText().length() - 1;
        if (length > 3) {
            feature.append(word.getText().subSequence(0, 4));
            feature.append(" ");
            for (int i = 0; i < 4; ++i) {
                feature.append(word.getText().charAt(length - i));
            }
        } else {
            feature.append(word.getText());
            feature.append(" ");
            for (int i = 0; i <= length; ++i)
                feature.append(word.getText().charAt(length - i));
        }

        return feature.toString();
    }

    public static final String TECHNOLOGY_NAME =
            CoreTechnology.PC.getFullName();

    /**
     * Created lazily by loadCRFTagger; holds the tokens of the sentence being tagged between clear
     * calls.
     */
    private Tagger crfTagger = null;
    private CoreTech posTagger = null;
}
