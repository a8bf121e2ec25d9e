/*
 * Tags named entities with a CRF++ tagger, relying on part-of-speech tags from the shared POS
 * module for the same language. Text from processString is first POS-tagged and turned into a
 * paragraph, and processFoliaParagraph then feeds each sentence's word features to the CRF tagger
 * and attaches its tags as Ner annotations. The tagger and the POS module are loaded lazily by
 * loadCRFTagger on the first call and kept for the instance's lifetime. The CRF tagger is cleared
 * before each sentence because it keeps the words added to it between calls. A language counts as
 * available only when its model file exists and its features can be built.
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
import za.ac.sydario.ctext.io.schema.Ner;
import za.ac.sydario.ctext.io.schema.P;
import za.ac.sydario.ctext.io.schema.S;
import za.ac.sydario.ctext.io.schema.W;
import za.ac.sydario.ctext.utils.CRFLib;
import za.ac.sydario.ctext.utils.CoreTechnology;
import za.ac.sydario.ctext.utils.Language;
import za.ac.sydario.ctext.utils.Utils;

/**
 * Class for Named Entity Recognition has dependencies on POSTagger for
 * getting PoS tags for words and on NERFeatureCreator for the features
 *
 */
public class NamedEntityRecogniser extends CoreTech {

    /**
     * Returns one array per sentence of {word: entity} objects; blank input gives a single
     * sentence holding an empty string.
     */
    @Override
    public JSONArray processString(String stringToProcess,
                                   CoreTechParameters params)
            throws IOException {
        // An OutOfMemoryError is rethrown as an IOException, so callers see it as an ordinary
        // processing failure.
        try {
            JSONArray toReturn = new JSONArray();

            // Blank input returns before the tagger is loaded, so it succeeds even for a language
            // without a model.
            if (Utils.isStringNullOrWhitespace(stringToProcess)) {
                JSONArray sentenceTokens = new JSONArray();
                sentenceTokens.put("");
                return toReturn.put(sentenceTokens);
            }

            if (!loadCRFTagger(params)) {
                throw new IOException("Could not initialise Named Entity Recogniser for "
                        + params.getLanguage().getFullName());
            }

            // The POS module's JSON result is turned back into a paragraph. When that paragraph
            // carries a PoS tag on every word, processFoliaParagraph below does not run the POS
            // tagger a second time.
            JSONArray tagResult = posTagger.processString(stringToProcess,
                    params);

            P paraResult = posTagger.convertToFoliaParagraph(tagResult,
                    Utils.textLineToParagraph(stringToProcess));

            paraResult = processFoliaParagraph(paraResult, params);

            for (S sent : paraResult.getSentences()) {
                JSONArray sentArray = new JSONArray();
                for (W word : sent.getW()) {
                    JSONObject obj = new JSONObject();
                    // A word the CRF step left without an entity, for example in a sentence whose
                    // token count did not match, is written as an empty string.
                    obj.put(word.getText(), word.getNer() == null ? "" : word.getNer().getValue());
                    sentArray.put(obj);
                }
                toReturn.put(sentArray);
            }
            return toReturn;
        } catch (OutOfMemoryError err) {
            throw new IOException(err);
        }
    }

    @Override
    public P processFoliaParagraph(final P paragraphToProcess,
                                   CoreTechParameters params)
            throws IOException {
        if (!loadCRFTagger(params)) {
            throw new IOException("Could not initialise Named Entity Recogniser for "
                    + params.getLanguage().getFullName());
        }

        // The break below only leaves the current sentence's word loop, but once the flag is false
        // it stays false, so a single untagged word anywhere sends the whole paragraph through the
        // POS tagger.
        crfTagger.clear();
        boolean fIsPoSTagged = true;

        for (S sent : paragraphToProcess.getSentences()) {
            for (W word : sent.getW())
                if (word.getPos() == null) {
                    fIsPoSTagged = false;
                    break;
                }
        }

        P toProcess;
        // The POS tagger may return a different paragraph object. This method returns that object,
        // so callers must use the return value rather than the paragraph they passed in.
        if (!fIsPoSTagged) {
            toProcess = posTagger.processFoliaParagraph(paragraphToProcess, params);
        } else
            toProcess = paragraphToProcess;

        for (S sent : toProcess.getSentences()) {
            crfTagger.clear();
            for (W word : sent.getW()) {
                // Each word adds one feature line in sentence order. This order is what lets the
                // tag at index i below belong to word i.
                crfTagger.add(NERFeatureCreator.createFeatures(word, params.getLanguage()));
            }
            if (!crfTagger.parse()) {
                throw new IOException("Error parsing string: " +
                        toProcess.toString());
            }

            // When the tagger's token count differs from the sentence's, tags cannot be aligned,
            // so the sentence is left without entities.
            if (crfTagger.size() != sent.getW().size())
                continue;

            for (int i = 0; i < crfTagger.size(); ++i) {
                Ner ner = new Ner();
                // y2(i) is the tag the CRF tagger chose for the i-th token added.
                ner.setValue(crfTagger.y2(i));
                sent.getW().get(i).setNer(ner);
            }

            // The tagger is cleared here and again at the start of the next sentence, so no
            // sentence's words leak into the next parse.
            crfTagger.clear();
        }

        return toProcess;
    }

    /**
     * Non-object entries are skipped; each object's first key is the word and its value the
     * entity.
     */
    @Override
    public P convertToFoliaParagraph(JSONArray result, P originalParagraph) {
        P para = new P();
        for (int i = 0; i < result.length(); ++i) {
            S sent = new S();
            // Each entry of result must be a JSON array, or getJSONArray throws a JSONException.
            JSONArray el = result.getJSONArray(i);
            for (int j = 0; j < el.length(); ++j) {
                if (!(el.get(j) instanceof JSONObject))
                    continue;

                JSONObject stringElement = (JSONObject) el.get(j);

                W word = new W();

                // Only the first key is read, so an object with several keys yields a single word.
                String key = stringElement.keys().next();
                word.setText(key);

                String entity = stringElement.getString(key);
                if (entity != null) {
                    Ner ner = new Ner();
                    ner.setValue(entity);
                    word.setNer(ner);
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
        return CoreTechnology.NER.getAbbreviation();
    }

    @Override
    public boolean isVariantName(String variant) {
        // Trimming and lower-casing with the English locale make " NER " match. "5" is the numeric
        // alias that the registry accepts for this module.
        String value = variant.trim().toLowerCase(Locale.ENGLISH);
        switch (value) {
            case "5":
            case "ner":
            case "named entity recogniser":
                return true;
        }
        return false;
    }

    @Override
    public void setFinishedProcessing(boolean value) {
        // CoreTech.processWithParamData sets the flag at the start and end of each run. Passing it
        // on keeps the shared POS tagger's state in step with this module.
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

    private boolean modelAvailableForLanguage(Language lang) {
        // NONE is never given a model, so it is never listed as available.
        if (lang == Language.NONE)
            return false;

        File model_path = Paths.get(getModelPath(),
                lang.getISO2() + ".NER.crf.model").toFile();
        // Both the model file, named from the language's ISO2 code, and NERFeatureCreator's
        // features must be present.
        return model_path.exists() && NERFeatureCreator.getAllFeatsAvailable(lang);
    }

    private boolean loadCRFTagger(CoreTechParameters params) {
        // A non-null crfTagger marks a completed load, so the POS module and the model are loaded
        // once per instance. After that, every call uses the language of the first load.
        if (crfTagger != null)
            return true;

        if (!CRFLib.extractRequiredLibraryFiles()) {
            return false;
        }

        try {
            // Going through the registry with the "pos" alias reuses the POS instance already
            // loaded for this language instead of making a new one.
            CoreTechParameters temp_params = new CoreTechParameters("pos",
                    params.getLanguage());

            posTagger = CoreTechManager.getLoadedCoreTechForLang(temp_params);

            // The memory check runs before the model is loaded. Its exception is caught below and
            // turns into a false return.
            if (!Utils.hasSufficientMemory()) {
                throw Utils.getPreventiveMemoryException();
            }

            File model_path = Paths.get(getModelPath(),
                    params.getLanguage().getISO2() + ".NER.crf.model").toFile();

            StringBuilder argument = new StringBuilder("-m ");
            argument.append(model_path.getAbsolutePath());
            // The model path comes right after -m. The remaining options are passed to the CRF++
            // tagger as written.
            argument.append(" -v3 -n2");

            crfTagger = new Tagger(argument.toString());
            crfTagger.clear();
            return true;
        } catch (Throwable Ex) {
            System.err.append(Ex.toString());
            // The failure is stored in params so the caller can read it. The false return makes
            // both processing methods throw an IOException naming the language.
            params.setException(new Exception(Ex));
            return false;
        }
    }

    public static final String TECHNOLOGY_NAME =
            CoreTechnology.NER.getFullName();

    /**
     * Stays null until loadCRFTagger succeeds, and holds words between add and clear calls.
     */
    private Tagger crfTagger = null;
    private CoreTech posTagger = null;
}
