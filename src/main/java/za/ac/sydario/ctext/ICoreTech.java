package za.ac.sydario.ctext;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import za.ac.sydario.ctext.io.schema.P;
import za.ac.sydario.ctext.utils.Language;

/**
 * Defines the contract required for all core technology engines
 */
public interface ICoreTech
{                    
    /**
     * Handles the main processing logic and linear processing of files for the core technology.
     * Entry point for all core technology processing.
     * @param pData - Parameters required for defining how the core technology will process text
     * @return - JSON Object with the processing results
     * @throws java.io.IOException - Thrown if some error occurs trying to process text
     */
    public JSONObject processWithParamData(CoreTechParameters pData) throws IOException; 

    /**
     * Handles the processing of a string
     * Entry point for string processing
     * @param text - String to process using the core technology
     * @param pData - Parameters required for defining how the core technology will process the string
     * @return - JSON array with the results of the string processing
     * @throws java.io.IOException - Thrown if some error occurs trying to process text
     */
    public JSONArray processString(String text, CoreTechParameters pData) throws IOException;
    
    /**
     * Handles the processing of a paragraph
     * @param paragraph - Paragraph object to populate
     * @param pData - Parameters required for defining how the core technology will process the text
     * @return - Folia paragraph with the processing results
     * @throws java.io.IOException - Thrown if some error occurs trying to process text
     */
    public P processFoliaParagraph(P paragraph, CoreTechParameters pData) throws IOException;
    
    /**
     * Handles the conversion from processing returns to Folia paragraph
     * @param tokens - JSON token info
     * @param processed - Paragraph given to update after processing
     * @return - Folia paragraph with the converted results
     * @throws UnsupportedOperationException - If the conversion is not supported
     */
    public P convertToFoliaParagraph(JSONArray tokens, P processed) throws UnsupportedOperationException;
    
    /**
     * get a list of languages for which this core technology is available
     * @return - list of languages
     */
    public ArrayList<Language> getAvailableLanguages();     
    
    /**
     * Checks if processor is available for a language
     * @param language - Language to check
     * @return - Returns true if processor is available for a language
     */
    public boolean isAvailableForLanguage(Language language);
    
    /**
     * indicates if the tech has finished processing the input or not
     * @return - true if finished, false otherwise
     */
    public boolean getFinishedProcessing();
    
    /**
     * Used to define when the core technology engine has finished processing the input
     * @param finished - Set to true if has finished, set to false if busy
     */
    public void setFinishedProcessing(boolean finished);           
    
    /**
     * Gives the path to the model used by the core technology, or an empty string if there is none.
     * @return the path to the model or an empty string.
     */
    public String getModelPath();            
    
}
