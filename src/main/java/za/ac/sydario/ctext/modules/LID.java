/*
 * Identifies the language of a text by comparing its n-gram profile against trained per-language
 * models. The trained models are built once, in parallel threads, and cached in
 * _cached_trained_models for all later calls. Each request builds a model of the text and starts
 * one LIDProcessor thread per cached model. When all threads have joined, getLIDResult keeps the
 * language with the lowest score and falls back to "Unsure" when the lowest scores tie or the
 * winner's confidence is under the minimum. processSchemas applies this either to each paragraph
 * or to the whole text of a div at once.
 */
package za.ac.sydario.ctext.modules;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

import za.ac.sydario.ctext.CoreTech;
import za.ac.sydario.ctext.CoreTechParameters;
import za.ac.sydario.ctext.io.schema.Div;
import za.ac.sydario.ctext.io.schema.P;
import za.ac.sydario.ctext.io.schema.Schema;
import za.ac.sydario.ctext.io.schema.Text;
import za.ac.sydario.ctext.utils.CoreTechnology;
import za.ac.sydario.ctext.utils.Language;
import za.ac.sydario.ctext.utils.Utils;

public class LID extends CoreTech {

    public LID() {
        
    }
    
    /**
     * Sets the minimum confidence the best-scoring language must reach. Values outside [0, 1) are
     * ignored silently, so 1.0 or -0.2 leave the previous threshold in place.
     */
    public void setMinimumConfidence(double confidence) {
        if (confidence >= 0 && confidence < 1.0) {
            this.confidence = confidence;
        }
    }

    @Override
    public JSONArray processString(String stringToProcess, CoreTechParameters params) throws IOException {
        try {
            JSONArray toReturn = new JSONArray();
            // Null or blank input skips model loading entirely and yields ["Unsure"].
            if (Utils.isStringNullOrWhitespace(stringToProcess)) {
                toReturn.put(UNSURE);
                return toReturn;
            }

            // Get all trained models
            try {
                // Models are trained only on the first call, or after a failed load. Failures of
                // any kind are rethrown as IOException.
                loadTrainedModels();
            }
            catch (Exception e) { throw new IOException(e); }

            // Create the text model and start processing
            LIDModel text_model = new TextLIDModel(stringToProcess, params.regexManager);
            // The text model is generated here, before any processor thread starts, because every
            // processor reads this one instance.
            try { text_model.generateModel(); }
            catch (Throwable e) { throw new IOException(e); }

            // Start the processors and get results
            ArrayList<LIDProcessor> processors = startLIDProcessors(text_model);
            // Blocks until every processor thread has finished.
            Language language = getLIDResult(processors);

            // Return the identified language
            if (language == Language.NONE) {
                toReturn.put(UNSURE);
            } else {
                // The full name is what convertToFoliaParagraph maps back through
                // Language.getLanguageFromText.
                toReturn.put(language.getFullName());
            }
            return toReturn;
        }
        catch (OutOfMemoryError e) { throw new IOException(e); }
    }

    @Override
    public P processFoliaParagraph(P paragraphToProcess, CoreTechParameters params) throws IOException {
        // Runs identification on the paragraph's text and writes the result into that same
        // paragraph.
        return convertToFoliaParagraph(processString(paragraphToProcess.toString(), params), paragraphToProcess);
    }

    @Override
    public P convertToFoliaParagraph(JSONArray result, P originalParagraph) throws UnsupportedOperationException {
        // Only the first array element is read. The paragraph is changed in place and returned,
        // not copied.
        Language l = Language.getLanguageFromText(result.get(0).toString());
        originalParagraph.setLID(l);
        return originalParagraph;
    }

    @Override
    public ArrayList<Language> getAvailableLanguages() {
        return availableLanguages();
    }

    /**
     * Walks the schema tree recursively: non-Div schemas recurse into their children, and Divs are
     * processed. Returns false on null or empty input, on cancellation, or on an IOException from
     * identification. A false from a nested call does not stop the walk.
     */
    @Override
    public boolean processSchemas(List<Schema> schemas, CoreTechParameters params) {
        if (schemas == null || schemas.isEmpty()) {
            return false;
        }
        try {
            for (Schema schema : schemas) {
                if (schema instanceof Div) {
                    Div processItem = (Div)schema;
                    // In whole-div mode, all paragraphs are joined with newlines and identified as
                    // one text. The language is then set on the parent Text rather than on the
                    // paragraphs.
                    if (!params.getProcessingByLine()) {
                        Text parent = (Text)processItem.getParent();
                        if (parent != null) {
                            StringBuilder strBuilder = new StringBuilder();
                            
                            //Get all text from the div
                            for (P p : processItem.getAllParagraphs()) {
                                strBuilder.append(p.toString());
                                strBuilder.append(Utils.NEW_LINE);
                            }
                            
                            //Process the text
                            JSONArray result = processString(strBuilder.toString(), params);
                            parent.setlidLanguage(Language.getLanguageFromText(result.get(0).toString()));
                        }
                        // Returns as soon as this Div is handled, so schemas after it in the same
                        // list are not visited.
                        return true;
                    }
                    ArrayList<P> newParagraphs = new ArrayList<>();
                    for (int i = 0; i < processItem.getP().size(); i++) {
                        // Cancellation is checked before each paragraph. On cancellation, the
                        // div's paragraph list is not replaced.
                        if (params.getCancelled()) {
                            return false;
                        }
                        newParagraphs.add(processFoliaParagraph(processItem.getP().get(i), params));
                        params.updateProgress();
                    }
                    // Clearing and then calling addAll swaps in the processed paragraphs while
                    // keeping the list object the div holds.
                    processItem.getP().clear();
                    processItem.getP().addAll(newParagraphs);
                } else if(schema != null) {
                    processSchemas(schema.getChildren(), params);
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public String getStandardName() {
        return TECHNOLOGY_NAME;
    }

    @Override
    public String getShortName() {
        return CoreTechnology.LID.getAbbreviation();
    }

    @Override
    public boolean isVariantName(String variant) {
        // Matching ignores case and surrounding whitespace. A null variant throws
        // NullPointerException.
        String value = variant.trim().toLowerCase(Locale.ENGLISH);
        switch (value) {
            case "6":
            case "lid":
            case "language identifier":
                return true;
            default:
                return false;
        }
    }
    
    /**
     * Lists every Language that has a model file on disk, in enum order. NONE is never included.
     */
    private ArrayList<Language> availableLanguages() {
        ArrayList<Language> lang = new ArrayList<>();
        
        for (Language l: Language.values()) {
            if (modelAvailableForLanguage(l)) {
                lang.add(l);
            }
        }
        
        return lang;
    }
    
    private boolean modelAvailableForLanguage(Language lang) {
        if (lang == Language.NONE){
            return false;
        }
        
        // Looks for "<iso2 lowercased>-6.dat" or its ".ptrie" companion under the model path, and
        // either file is enough. Lowercasing uses the default locale.
        File model_path = Paths.get(getModelPath(), lang.getISO2().toLowerCase(Locale.getDefault()) + "-6.dat").toFile();
        File trie_path = Paths.get(getModelPath(), lang.getISO2().toLowerCase(Locale.getDefault()) + "-6.dat.ptrie").toFile();
        return model_path.exists() || trie_path.exists();
    }
    
    /**
     * Trains and caches all available models when the cache is null or empty. One LIDModelTrainer
     * thread is started per language, and the threads are joined in start order. A trainer whose
     * model comes back null counts as failed: the cache is reset to null and the
     * InterruptedException propagates, so the next call tries again. If no languages are
     * available, the cache stays empty and loading is retried on every call.
     */
    private void loadTrainedModels() throws Exception {
        if (_cached_trained_models == null || _cached_trained_models.isEmpty()) {
            ArrayList<Language> languages = getAvailableLanguages();
            ArrayList<LIDModelTrainer> model_trainers = new ArrayList<>(languages.size());
            
            // Start the model trainers
            Iterator<Language> language_iter = languages.iterator();
            while (language_iter.hasNext()) {
                // The memory check runs before each trainer starts, so a shortage stops further
                // models from being loaded.
                if (!Utils.hasSufficientMemory()) {
                    throw Utils.getPreventiveMemoryException();
                }
                Language language = language_iter.next();
                LIDModel model = new TrainedLIDModel(language);
                LIDModelTrainer model_trainer = new LIDModelTrainer(model);
                model_trainers.add(model_trainer);
                model_trainer.start();
            }
            
            // Get the results
            try {
                _cached_trained_models = new ArrayList<>(model_trainers.size());
                for (LIDModelTrainer model_trainer : model_trainers) {
                    model_trainer.join();
                    LIDModel model = model_trainer.getModel();
                    
                    if (model == null) {
                        throw new InterruptedException();
                    }
                    
                    _cached_trained_models.add(model);
                }
            }
            catch (InterruptedException in) {
                _cached_trained_models = null;
                throw in;
            }
        }
    }
    
    private ArrayList<LIDProcessor> startLIDProcessors(LIDModel text_model) {
        // Requires the cache to be loaded. The casts hold because loadTrainedModels only caches
        // TrainedLIDModel instances and processString passes a TextLIDModel.
        ArrayList<LIDProcessor> processors = new ArrayList<>(_cached_trained_models.size());
        
        // Start the processors
        for (LIDModel trained_model : _cached_trained_models) {
            LIDProcessor processor = new LIDProcessor((TrainedLIDModel)trained_model, (TextLIDModel)text_model);
            processors.add(processor);
            processor.start();
        }
        
        return processors;
    }
    
    /**
     * Scores are distances, so the lowest score wins.
     */
    private Language getLIDResult(ArrayList<LIDProcessor> processors) {
        // Get the threading results
        boolean thread_exception = false;
        try {
            for (LIDProcessor processor : processors) {
                processor.join();
            }
        }
        catch (InterruptedException in) {
             // An interrupted join skips scoring and makes the method return NONE.
             thread_exception = true;
        }
        
        
        // Get the processing result
        Language language = Language.NONE;
        if (!thread_exception) {
            double lowest = 0.0d;
            double highest_confidence = 0.0d;
            boolean has_duplicate_lowest = false;
            for (LIDProcessor processor : processors) {
                TrainedLIDModel trained_model = processor.getTrainedModel();
                double request_result = processor.getLIDProcessorResult();
                // A score of -1 marks a processor whose run failed, and it takes no part in the
                // choice.
                if (Double.compare(request_result, -1.0d) == 0) {continue;}
                else if (Double.compare(request_result, lowest) == 0) {has_duplicate_lowest = true;}
                // A lowest of 0 means no language has been picked yet, so the first valid score is
                // taken. For scores 12.5, 9.0, 9.0: 12.5 is taken first, 9.0 replaces it and
                // clears the duplicate flag, and the second 9.0 sets the flag, so the result is
                // NONE.
                if (Double.compare(lowest, 0.0d) == 0) {
                    lowest = request_result;
                    highest_confidence = processor.getConfidence();
                    language = trained_model.getLanguage();
                }
                else if (Double.compare(request_result, lowest) < 0) {
                    lowest = request_result;
                    highest_confidence = processor.getConfidence();
                    language = trained_model.getLanguage();
                    has_duplicate_lowest = false;
                }
            }
            
            // Check the confidence
            if (has_duplicate_lowest || highest_confidence < this.confidence) {
                language = Language.NONE;
            }
        }
        
        return language;
    }

    public static final String TECHNOLOGY_NAME = CoreTechnology.LID.getFullName();
    private static final String UNSURE = "Unsure";
    /**
     * Shared by all calls on this instance, and null until the first successful load.
     */
    private ArrayList<LIDModel> _cached_trained_models = null;
    /**
     * Minimum confidence set through setMinimumConfidence; 0.0 by default.
     */
    private double confidence = 0.0d;
}
