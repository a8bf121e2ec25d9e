/*
 * Scores, on its own thread, how far a text's n-gram profile lies from one trained language model.
 * After join, LID reads the score (lower means closer, -1 means the run failed), a confidence and
 * the trained model.
 */
package za.ac.sydario.ctext.modules;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections4.trie.PatriciaTrie;

public class LIDProcessor extends LIDRequest {
   public LIDProcessor(TrainedLIDModel trained_model, TextLIDModel text_model) throws IllegalArgumentException {
        
        // Check the Constructor arguments
        if (trained_model == null) {
            throw new IllegalArgumentException(TRAINED_MODEL_EXCEPTION);
        }
        if (text_model == null)  {
            throw new IllegalArgumentException(TEXT_MODEL_EXCEPTION);
        }
        
        // Set the constructor arguments
        this.trained_model = trained_model;
        this.text_model = text_model;
        
    }
    
    public double getLIDProcessorResult() { return this.result; }
    public double getConfidence() { return this.confidence; }
    public TrainedLIDModel getTrainedModel() { return this.trained_model; }
    
    @Override
    public void run() {
        try {
            this.result = 0.0d;
            PatriciaTrie<Double> trained_n_grams_trie = this.trained_model.getNGrams();
            HashMap<String, Double> text_n_grams = this.text_model.getNGrams();
            
            // Unmatched n-grams cost N divided by the text's gram count, but never less than 0.1.
            // For example, 30 grams give 6/30 = 0.2, while 100 grams give 0.06, which is raised to
            // 0.1.
            double penalty_score = Math.max(LIDModel.N / (double)this.text_model.getTotalGrams(), LIDProcessor.MINIMUM_PENALTY_SCORE);
            int validNgrams = 0;
            int totalNgrams = this.text_model.getTotalGrams();
            
            // Compare each text n-gram to the all trained n-grams
            for (Map.Entry<String, Double> entry : text_n_grams.entrySet()) {
                String text_n_gram = entry.getKey();
                Double localResult = trained_n_grams_trie.getOrDefault(text_n_gram, penalty_score);
                
                // Check the score of the n-gram
                if (localResult != penalty_score) {
                    double value = localResult;
                    value -= text_n_grams.get(text_n_gram);
                    value = Math.abs(value);
                    result += value;
                    // The compound assignment truncates the product to an int.
                    validNgrams += entry.getValue()*totalNgrams;
                }
                else result += localResult + entry.getValue();
            }
            // Confidence is the matched sum divided by the total gram count.
            this.confidence = validNgrams / (double)totalNgrams;
        }
        catch (IllegalArgumentException e) { this.result = -1.0d; }
        
    }
    
    
    
    
    
    private static final double MINIMUM_PENALTY_SCORE = 0.1;
    private static final String TRAINED_MODEL_EXCEPTION = "Cannot create LIDProcessor instance. TraindedLIDModel is null";
    private static final String TEXT_MODEL_EXCEPTION = "Cannot create LIDProcessor instance. TextLIDModel is null";
    private TrainedLIDModel trained_model = null;
    private TextLIDModel text_model = null;
    /**
     * Stays -1 until run sets it, so LID ignores a processor that never ran or failed.
     */
    private double result = -1.0d;
    private double confidence = 0.0d;
}
