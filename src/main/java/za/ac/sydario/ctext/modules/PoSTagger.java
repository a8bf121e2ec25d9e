/*
 * Labels each word of a text with a part-of-speech tag using a MarMoT MorphTagger, which is read
 * from a per-language model file the first time it is needed. A plain string is first split by the
 * language's tokeniser and turned into a FoLiA-style paragraph. That paragraph is tagged, then
 * flattened back into a JSON array holding one array per sentence, where each item maps a word to
 * its tag. When the instance is a UPOS, tags go into the universal-tag field instead of the
 * language-specific one. The tagger and the tokeniser are kept in fields and are only fetched
 * while those fields are null.
 */
package za.ac.sydario.ctext.modules;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import marmot.morph.MorphTagger;
import marmot.morph.Sentence;
import marmot.morph.Word;
import marmot.util.FileUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import za.ac.sydario.ctext.CoreTech;
import za.ac.sydario.ctext.CoreTechManager;
import za.ac.sydario.ctext.CoreTechParameters;
import za.ac.sydario.ctext.io.schema.P;
import za.ac.sydario.ctext.io.schema.Pos;
import za.ac.sydario.ctext.io.schema.S;
import za.ac.sydario.ctext.io.schema.UPos;
import za.ac.sydario.ctext.io.schema.W;
import za.ac.sydario.ctext.utils.CoreTechnology;
import za.ac.sydario.ctext.utils.Language;
import za.ac.sydario.ctext.utils.Utils;

public class PoSTagger extends CoreTech {
    
    /**
     * Stays null until loadLanguageModel succeeds; both processing entry points check it and load
     * it on demand.
     */
    protected MorphTagger posTagger = null;
    /**
     * Sub-folder under the resource path that loadLanguageModel reads the model from.
     */
    protected String models_dir = "pos";

    /**
     * Fetched from the language in the params of the first call that needs it, then reused.
     */
    private CoreTech tokeniser = null;

    public JSONArray processString(String stringToProcess, CoreTechParameters params) throws IOException {

        try{
            JSONArray toReturn = new JSONArray();

            // Blank input yields [[""]], one sentence holding one empty string, and the model is
            // never loaded.
            if(Utils.isStringNullOrWhitespace(stringToProcess)){ // Empty string passed
                JSONArray sentenceTokens = new JSONArray();
                sentenceTokens.put(""); // return an empty string
                return toReturn.put(sentenceTokens);
            }

            if(posTagger == null){
                if(!loadLanguageModel(params)){
                    throw new IOException("Could not load the required language model");
                }
            }

            if(tokeniser == null)
                tokeniser = Tokeniser.getTokeniser(params.getLanguage());

            // The tokeniser's own conversion builds the paragraph, so the words carry the text and
            // offsets it produced before they are tagged.
            JSONArray tokeniserResult = tokeniser.processString(stringToProcess, params);

            P paragraph = tokeniser.convertToFoliaParagraph(tokeniserResult, Utils.textLineToParagraph(stringToProcess));

            paragraph = processFoliaParagraph(paragraph, params);

            for(S sent: paragraph.getSentences()){

                JSONArray sentenceTokens = new JSONArray();

                for(W word: sent.getW()){
                    JSONObject obj = new JSONObject();
                    // Reads back whichever tag field processFoliaParagraph filled, so each output
                    // item looks like {"word": "tag"}.
                    String pos = this instanceof UPOS ? word.getUPos().getValue() : word.getPos().getValue();
                    obj.put(word.getText(), pos);
                    sentenceTokens.put(obj);
                }

                toReturn.put(sentenceTokens);
            }

            return toReturn;
        }
        catch(OutOfMemoryError e){
            throw new IOException(e);
        }

    }

    /**
     * Returns null when either argument is null. An untokenised paragraph is tokenised first; the
     * tags are then written onto the words of the paragraph that is returned.
     */
    public P processFoliaParagraph(final P paragraphToProcess, final CoreTechParameters params) throws IOException {
        
        if(paragraphToProcess == null || params == null)
            return null;
        
        if(posTagger == null){
            if(!loadLanguageModel(params)){
                throw new IOException("Could not load the required language model");
            }
        }

        P processedParagraph = paragraphToProcess;

        if(!paragraphToProcess.getTokenised()){

            if(tokeniser == null)
                tokeniser = Tokeniser.getTokeniser(params.getLanguage());
            processedParagraph = tokeniser.processFoliaParagraph(paragraphToProcess, params);

        }

        for(S sent: processedParagraph.getSentences()){

            // Only the word text is passed to MarMoT; offsets and ids stay on the W objects.
            List<Word> words = new LinkedList<Word>();

            for( W word: sent.getW() ){

                words.add(new Word(word.getText()));

            }

            Sentence sentence = new Sentence(words);
            // Gives one list per token, in input order; the element at index 1 is used as the tag.
            List<List<String>> result = posTagger.tagWithLemma( sentence );

            // Results are matched to words by position, so result i tags the i-th W of the same
            // sentence.
            for(int i = 0; i < result.size(); i++){

                if(this instanceof UPOS){

                    UPos upos = new UPos();
                    upos.setValue(result.get(i).get(1));
                    sent.getW().get(i).setUPos(upos);

                }
                else{

                    Pos pos = new Pos();
                    pos.setValue(result.get(i).get(1));
                    sent.getW().get(i).setPos(pos);

                }

            }

        }

        return processedParagraph;

    }

    /**
     * Rebuilds a paragraph from the output of processString. Each inner array becomes a sentence,
     * and each JSONObject item becomes a word whose text is the object's first key and whose tag
     * is that key's value. Items that are not objects are skipped.
     */
    public P convertToFoliaParagraph(final JSONArray result, final P originalParagraph){

        P para = new P();

        for(int i = 0; i < result.length(); i++){

            S sent = new S();

            JSONArray el = result.getJSONArray(i);


            for(int j = 0; j < el.length(); j++){

                if(el.get(j) instanceof JSONObject){

                    JSONObject stringElement = (JSONObject) el.get(j);

                    W word = new W();

                    String key = stringElement.keys().next();

                    word.setText(key);
                    
                    String pos_string = stringElement.getString(key);

                    if(pos_string != null){
    
                        if(this instanceof UPOS){
                            UPos pos = new UPos();
                            pos.setValue(pos_string);
                            word.setUPos(pos);
                        }
                        else{
                            Pos pos = new Pos();
                            pos.setValue(pos_string);
                            word.setPos(pos); 
                        }
    
                    }

                    sent.getW().add(word);

                }

            }

            para.getSentences().add(sent);

        }

        return para;

    }

    public ArrayList<Language> getAvailableLanguages(){

        return availableLanguages();

    }

    public String getStandardName(){
        return CoreTechnology.POS.getFullName();
    }

    public String getShortName(){

        return CoreTechnology.POS.getAbbreviation();

    }

    public boolean isVariantName(String variant){

        // Matching ignores case and surrounding spaces, so " POS Tagger " is accepted, as is the
        // menu number "3".
        String value = variant.trim().toLowerCase(Locale.ENGLISH);

        switch(value){

            case "3":
            case "pos":
            case "pos tagger":
            case "part of speech":
                return true;
            default:
                return false;
        }

    }

    /**
     * Passes the flag on to the cached tokeniser so that both stages see the same state.
     */
    public void setFinishedProcessing(boolean value){

        if(tokeniser != null)
            tokeniser.setFinishedProcessing(value);
        finishedProcessing = value;

    }

    /**
     * Includes a language only when its model file exists on disk.
     */
    private ArrayList<Language> availableLanguages(){

        ArrayList<Language> lang = new ArrayList<Language>();

        for(Language l : Language.values()){

            if(modelAvailableForLanguage(l))
                lang.add(l);

        }

        return lang;

    }

    /**
     * Builds throwaway parameters naming this technology and the language, then leaves the lookup
     * to CoreTechManager.
     */
    public static CoreTech getPoSTagger(Language lang){

        CoreTechParameters tempParams = new CoreTechParameters(CoreTechnology.POS.getFullName(), lang);
        return CoreTechManager.getLoadedCoreTechForLang(tempParams);

    }

    private boolean modelAvailableForLanguage(Language lang){

        if(lang == Language.NONE)
            return false;

        // The file name is the upper-cased ISO2 code plus ".marmot", resolved against
        // getModelPath().
        File model_path = Paths.get(getModelPath(), lang.getISO2().toUpperCase(Locale.getDefault()) + ".marmot").toFile();

        return model_path.exists();

    }

    /**
     * Returns false for Language.NONE or a language with no model. Any Throwable during loading,
     * including the low-memory check thrown on purpose, is wrapped and stored on params before
     * false is returned. Callers then throw their own generic IOException, so the cause is found
     * on params.
     */
    private boolean loadLanguageModel(CoreTechParameters params){

        if(params.getLanguage() == Language.NONE || !isAvailableForLanguage(params.getLanguage()))
            return false;
        
        try{

            if(!Utils.hasSufficientMemory())
                throw Utils.getPreventiveMemoryException();

            // Resolves resource path / models_dir / <ISO2>.marmot.
            File model_path = Paths.get(Utils.getResourcePath(), models_dir, params.getLanguage().getISO2() + ".marmot").toFile();

            // Deserialises the saved tagger object and casts it.
            posTagger = (MorphTagger) FileUtils.loadFromFile(model_path);

            return true;
    
        }
        catch(Throwable e){

            params.setException(new Exception(e));
            return false;

        }

    }

}
