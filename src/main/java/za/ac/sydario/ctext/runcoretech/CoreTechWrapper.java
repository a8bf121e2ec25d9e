package za.ac.sydario.ctext.runcoretech;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import za.ac.sydario.ctext.CoreTech;
import za.ac.sydario.ctext.CoreTechManager;
import za.ac.sydario.ctext.CoreTechParameters;
import za.ac.sydario.ctext.io.schema.Div;
import za.ac.sydario.ctext.io.schema.FoLiA;
import za.ac.sydario.ctext.io.schema.P;
import za.ac.sydario.ctext.io.schema.S;
import za.ac.sydario.ctext.io.schema.Text;
import za.ac.sydario.ctext.io.schema.W;
import za.ac.sydario.ctext.modules.LID;
import za.ac.sydario.ctext.modules.OCR;
import za.ac.sydario.ctext.modules.SentenceSeparator;
import za.ac.sydario.ctext.server.CoreTechDownloadManager;
import za.ac.sydario.ctext.utils.CoreTechnology;
import za.ac.sydario.ctext.utils.Language;
import za.ac.sydario.ctext.utils.Utils;

/**
 * This is the wrapper class that is used to Run a 
 * CoreTech from the command line. It will write the 
 * results to the given output file or directory.
 * The method of writing of the output file depends on 
 * the parameters that are passed to the process. 
 * 
 */
public class CoreTechWrapper {
    
    private File output;
    
    /**
     * Constructor that takes in an input file or directory and an 
     * output file or directory, the language that will be processed, 
     * the core technology that will be used in the processing,
     * the delimiter that will be used to separate the token and
     * results,whether the text should be processing/written line 
     * by line and whether the output should be written as FoLiA
     * or not.
     * @param input The file or directory to process
     * @param output The file location at which the output must be stored
     * @param language The Language to process
     * @param coreTech The CoreTech to run on the input
     * @param delimiter The delimeter to use to separate the original token and processing result
     * @param xml_format Flag indicating whether the output should be written as FoLiA
     * @param perLine Flag to indicate whether to process line by line
     * @param confidence For LID to indicate the minimum confidence of the language prediction
     * @throws IllegalArgumentException if input or output is null or if the input file does not exist
     */
    public CoreTechWrapper(File input, File output, String language, String coreTech, String delimiter, boolean xml_format, boolean perLine, double confidence) throws IllegalArgumentException{
        if(input == null|| output == null){
            throw new IllegalArgumentException("The input or output is null");
        }
        else if(!input.exists()){
            throw new IllegalArgumentException("The input file does not exist");
        }
        else{
            this.output = output;
            this.output_xml = xml_format;
            this.lid_confidence = confidence;
            this.delimiter = delimiter;
            // The language text is converted here without validation; an unknown language is
            // rejected later by verifyLanguageAndTechAvailable when it maps to NONE.
            Language lang = Language.getLanguageFromText(language);
            
            this.params = new CoreTechParameters(coreTech,lang,input, perLine);   
            // The total item count is computed here, at construction, so progress can be reported
            // against it once processing starts.
            params.initTotalItemsToProcess();
        }
        
    }
    
    /**
     * Constructor that takes in an input file or directory and an 
     * output file or directory, the language that will be processed, 
     * the core technology that will be used in the processing,
     * the delimiter that will be used to separate the token and
     * results, and whether the output should be written as FoLiA
     * or not. The text will not be processed line by line.
     * 
     * @param input The file or directory to process
     * @param output The file location at which the output must be stored
     * @param language The Language to process
     * @param coreTech The CoreTech to run on the input
     * @param delimiter The delimeter to use to separate the original token and processing result
     * @param xml_format Flag indicating whether the output should be written as FoLiA
     */
    public CoreTechWrapper(File input, File output, String language, String coreTech, String delimiter, boolean xml_format){
        this(input,output,language,coreTech,delimiter,xml_format,false, 0.0);
    }
    
    /**
     * Constructor that takes in an input file or directory and an 
     * output file or directory, the language that will be processed, 
     * the core technology that will be used in the processing,
     * and whether the output should be written as FoLiA or not.
     * The text will not be processed line by line and the default 
     * delimiter will be used between the token and result.
     * @param input The file or directory to process
     * @param output The file location at which the output must be stored
     * @param language The Language to process
     * @param coreTech The CoreTech to run on the input
     * @param xml_format Flag indicating whether the output should be written as FoLiA
     */
    public CoreTechWrapper(File input, File output, String language, String coreTech, boolean xml_format){
        this(input,output,language,coreTech,Utils.DELIMITER,xml_format);
    }
    
    /**
     * Method that processes the text that were passed in the constructor
     * @return True if the result was successfully written to the file
     * or directory.
     * @throws IOException if the required models could not be checked or downloaded
     * or the input could not be processed
     */
    public boolean RunProcess() throws IOException{
        if(!verifyLanguageAndTechAvailable(this.params)){
            System.err.println("Required models for Language and technology not available.");
            return false;
        }
        
        CoreTech tech = CoreTechManager.getLoadedCoreTechForLang(this.params);
        boolean result = true;
        
        //how the raw coretech outputs are handled depends on the kind of coretech
        
        if(tech instanceof LID){
            // The threshold is set before any processing call so that both the whole-file and the
            // per-line LID paths use it.
            ((LID)tech).setMinimumConfidence(lid_confidence);
        }
        // OCR and whole-file LID return one JSON object keyed by file name, and each value is
        // written to its own file. Every other case, including LID run line by line, streams each
        // input file through processFile.
        if(tech instanceof OCR){
            JSONObject obj = tech.processWithParamData(this.params);
            for(String key : obj.keySet()){               
                result &= fileProcessOutput(key,obj.get(key),false);
            }
        }
        else if(tech instanceof LID && !this.params.getProcessingByLine()){
            JSONObject obj = tech.processWithParamData(this.params);
            for(String key : obj.keySet()){
                JSONObject result_item = obj.getJSONObject(key);
                for(String item_key : result_item.keySet()){
                    // Each item of a file's LID result is written to the same target, so with
                    // several items or a single output file the later writes follow the earlier
                    // ones.
                    result &= fileProcessOutput(key,result_item.get(item_key),true);
                    
                }
            }
        }
        else{
            for(File f : this.params.getFilesToProcess()){
                result &= processFile(f,this.output,tech);
            }
        }
        return result;
    }
    
    /**
     * Method that writes the output for the 
     * LID and OCR only
     * @param key The name of the file
     * @param entry The results that must be written to the output
     * @param write_key Flag indicating whether the key should be written before the results
     * @return True if the results was successfully written to the output file
     * or directory
     */
    private boolean fileProcessOutput(String key,Object entry,boolean write_key) {
        StringBuilder output_string;
        if(write_key){
            output_string = new StringBuilder(key+this.delimiter);
        }
        else{
            output_string = new StringBuilder();
        }
        if(entry instanceof JSONArray){
            ((JSONArray)entry).forEach(entry_string->output_string.append(entry_string));
        }
        else if(entry != null){
            output_string.append(entry.toString());
        }
        
        // With a directory output, each key becomes one file with a .txt extension, or .xml when
        // FoLiA output is requested. With a file output, every key writes to that same file, so
        // the results follow each other there.
        if(this.output.isDirectory()){
            String ext = ".txt";
            if(this.output_xml){
                ext = ".xml";
            }
            File outputFile = new File(this.output,key+ext);
            return writeFileProcessOutput(outputFile,output_string.toString());
        }
        else{
            return writeFileProcessOutput(this.output,output_string.toString());
        }
        
        
    }
    
    /**
     * Method to write the output to the given output file.
     * @param output_file The file to which the content should be written
     * @param content The content to write to the file
     * @return True if the content was written successfully
     */
    private boolean writeFileProcessOutput( File output_file, String content){
        boolean append = !written_files.add(output_file);
        try(Writer outWriter = new OutputStreamWriter(new FileOutputStream(output_file, append), "UTF-8");){
            // Trimming removes the trailing separator or newline left by the concatenation; the
            // results already written to the file in this run stay before it, a line each.
            outWriter.write((append ? Utils.NEW_LINE : "") + content.trim());
        } catch (IOException ioe) {
            System.err.println(ioe.getMessage());
            return false;
        }
        return true;
    }
    
    /**
     * Process the given file and write the result into the given output file
     * @param f_in The input file or directory
     * @param f_out The output file or directory
     * @param tech The CoreTech that will be used in the processing
     * @return True if the result was successfully written to the file
     * or directory.
     */
    private boolean processFile(File f_in, File f_out, CoreTech tech){
        File temp_out = f_out;
        boolean result = false;
        
        // A directory is walked recursively into a mirrored subdirectory, and ends there.
        if(f_in.isDirectory()){
            temp_out = new File(temp_out.getAbsolutePath(),f_in.getName());
            if(!temp_out.exists()){
                temp_out.mkdirs();
            }
            result = true;
            for(File sub :f_in.listFiles()){
                if(!processFile(sub,temp_out,tech)){
                    result = false;
                }
            }
            return result;
        }
        // When the output is a directory the result file takes the input file's name, for example
        // out/ plus a.txt gives out/a.txt, so a single file keeps its name in the output
        // directory.
        if(temp_out.isDirectory()){
            temp_out = new File(temp_out.getAbsolutePath(),f_in.getName());
        }
        try {
            // FoLiA output is chosen either by the flag or by an output name ending in ".xml", and
            // ".xml" is appended when the flag alone asked for it.
            if(this.output_xml || temp_out.getName().endsWith(".xml")){
                FoLiA folia_result = new FoLiA();
                Text text = new Text();
                Div div = processInput(f_in,null,tech);
                
                if(div == null){
                    return result;
                }
                text.getDiv().add(div);
                folia_result.getText().add(text);
                if(!temp_out.getName().endsWith(".xml")){
                    temp_out = new File(temp_out.getAbsolutePath()+".xml");
                }
                Utils.writeFolia(folia_result, temp_out);
            }
            else{
                try (Writer outWriter = new OutputStreamWriter(new FileOutputStream(temp_out), "UTF-8");){
                    processInput(f_in,outWriter, tech);
                }
            }
            return true;
            
        } catch (IOException ex) {
            System.err.println("Couldn't process file: "+f_in.getAbsolutePath());
            System.err.print(ex);
        }
        
        return result;
    }
    
    /**
     * Method to process the input file and either write the 
     * result to the given Writer or return the resulting FoLiA Div
     * element.
     * @param f_in the input file that must be processed
     * @param outWriter the Writer for the text output, or null to build a FoLiA Div
     * @param tech the CoreTech that will be used in the processing
     * @return FoLiA Div if a Writer has not been provided, or null if the processing was cancelled.
     * @throws IOException if the input could not be read or the output could not be written
     */
    private Div processInput(File f_in,Writer outWriter, CoreTech tech) throws IOException{
        Div div = new Div();
        try(FileInputStream fis = new FileInputStream(f_in)){
            try(InputStreamReader isr = new InputStreamReader(fis, StandardCharsets.UTF_8)){
                try (BufferedReader reader = new BufferedReader(isr)) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        if(this.params.getCancelled()){
                            // Cancellation returns null, not the partial Div; the FoLiA path in
                            // processFile then writes no file for it.
                            return null;
                        }
                        // The progress counter advances with each processed line on either
                        // path, so with text or FoLiA
                        // output it logs whenever the count is a multiple of 1000, including
                        // before the first line.
                        if(params.getRawProgressValue()%1000 == 0){
                            Logger.getLogger(CoreTechWrapper.class.getName()).log(Level.INFO, "{0} of {1} processed", new Object[]{String.valueOf(this.params.getRawProgressValue()), String.valueOf(this.params.getProgressMaximum())});
                        }
                        line = line.trim();
                        // overly long lines are skipped
                        if(line.length() > 10000){
                            continue;
                        }
                        if(outWriter != null){
                            JSONArray processResult = tech.processString(line, params);
                            // LID writes the trimmed line, the delimiter and only the first entry
                            // of the result array, so processString must return at least one
                            // element here, even for a blank line.
                            if(tech.getStandardName().equals(CoreTechnology.LID.getFullName())){
                                outWriter.write(line);
                                outWriter.write(this.delimiter);
                                outWriter.write(processResult.get(0).toString());
                                outWriter.write(Utils.NEW_LINE);
                            }
                            else{
                                // A blank input line still yields a blank output line, which keeps
                                // paragraph breaks in the text output.
                                if(Utils.isStringNullOrWhitespace(line)){
                                    outWriter.write(Utils.NEW_LINE);
                                }
                                else{
                                    P paragraph = Utils.textLineToParagraph(line);
                                    paragraph = tech.convertToFoliaParagraph(processResult, paragraph);
                                    writeParagraphToText(paragraph, outWriter, (tech instanceof SentenceSeparator));
                                }
                            }
                            params.updateProgress();
                        }
                        else{
                            P paragraph = Utils.textLineToParagraph(line);
                            P processResult = tech.processFoliaParagraph(paragraph, params);
                            div.getP().add(processResult);
                            params.updateProgress();
                        }
                        
                    }
                }
            }
        }
        return div;
    }
    
    /**
     * Given a FoLiA paragraph with or without the annotation, 
     * write the sentence and annotation to the Writer
     * @param paragraph the paragraph to write
     * @param outWriter the Writer to write to
     * @param isSentenceSeparator flag indicating whether the CoreTech is the sentence separator
     * @throws IOException if the output could not be written
     */
    private void writeParagraphToText(P paragraph, Writer outWriter,boolean isSentenceSeparator) throws IOException{
        if(paragraph == null || paragraph.getSentences().isEmpty()){
            outWriter.write(Utils.NEW_LINE);
            return;
        }
        int sent_count = 0;
        for(S sent : paragraph.getSentences()){
            final int length = sent.getW().size();
            int counter = 0;
            if(length == 0){
                outWriter.write(Utils.NEW_LINE);
            }
            else{
                if(sent_count > 0){
                    outWriter.write(' ');
                }
                for(W token : sent.getW()){
                    counter++;

                    // Only the first annotation found is written, checked in the order NER, chunk,
                    // lemma, morph, POS, UPOS; a token with none is written bare.
                    outWriter.write(token.getText());
                    if(token.getNer() != null){
                        outWriter.write(this.delimiter);
                        outWriter.write(token.getNer().getValue());     
                    }
                    else if(token.getPhraseChunk() != null){
                        outWriter.write(this.delimiter);
                        outWriter.write(token.getPhraseChunk().getValue());
                    }
                    else if(token.getLemma() != null){
                        outWriter.write(this.delimiter);
                        outWriter.write(token.getLemma().getValue());
                    }
                    else if(token.getMorph() != null){
                        outWriter.write(this.delimiter);
                        outWriter.write(token.getMorph().getValue());
                    }
                    else if(token.getPos() != null){
                        outWriter.write(this.delimiter);
                        outWriter.write(token.getPos().getValue());
                    }
                    else if(token.getUPos() != null){
                        outWriter.write(this.delimiter);
                        outWriter.write(token.getUPos().getValue());
                    }
                    // In per-line mode, for any tech other than the sentence separator, each token
                    // goes on its own line. Otherwise tokens are separated by single spaces with
                    // no trailing space.
                    if(!isSentenceSeparator && this.params.getProcessingByLine()){
                        outWriter.write(Utils.NEW_LINE);
                    }
                    else if(length != counter){
                        outWriter.write(' ');
                    }
                }
                // The sentence separator ends every sentence with a newline. Otherwise sentences
                // are joined by one space and the paragraph ends with a single newline below.
                if(isSentenceSeparator || this.params.getProcessingByLine()){
                    outWriter.write(Utils.NEW_LINE);
                }
                else{
                    sent_count++;
                }
            }
        }
        if(!isSentenceSeparator && !this.params.getProcessingByLine()){
            outWriter.write(Utils.NEW_LINE);
        }
    }
    
    private CoreTechParameters params;
    private String delimiter = Utils.DELIMITER;
    private boolean output_xml = false;
    private double lid_confidence = 0.0;
    private final Set<File> written_files = new HashSet<>();
    
    /**
     * This checks if the required resources and models are available for the 
     * language and CoreTech.
     * It will try to download the models and resources if not there.
     * It will also check if it's a valid Coretech name that was requested.
     * @param params the parameters holding the language and CoreTech name
     * @return True if the language and CoreTech are valid and the models are available
     * @throws IOException if the models could not be downloaded
     */
    private boolean verifyLanguageAndTechAvailable(CoreTechParameters params) throws IOException{
        //check if language is valid:
        if(params.getLanguage() == Language.NONE){
            System.err.println("Please specify a valid language: ");
            for(Language l : Language.values()){
                if(l != Language.NONE)
                    System.err.println(l.getISO2());
            }
            return false;
        }
        //check if the requested technology exists
        CoreTech tech = CoreTechManager.getCoreTechFromName(params.getCoreTechnologyName());
        if(tech == null){
            System.err.println("Please specify a valid technology: ");
            JSONObject ctt = CoreTechManager.getAvailableCoreTechs();
            for(String s : ctt.keySet()){
                System.err.println(s);
            }
            return false;
        }
        
        // A valid tech without local models for the language triggers a download, and the run's
        // success then depends on that download.
        if(!tech.isAvailableForLanguage(params.getLanguage())){
            CoreTechDownloadManager downloadManager = new CoreTechDownloadManager();
            return downloadManager.download(params.getLanguage(), CoreTechnology.getCoreTechnologyFromText(params.getCoreTechnologyName()));
        }
        return true;
    }
}
