package za.ac.sydario.ctext;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.io.input.CloseShieldInputStream;

import za.ac.sydario.ctext.io.schema.Div;
import za.ac.sydario.ctext.io.schema.Schema;
import za.ac.sydario.ctext.utils.CoreTechnology;
import za.ac.sydario.ctext.utils.Language;
import za.ac.sydario.ctext.utils.RegexManager;
import za.ac.sydario.ctext.utils.Utils;

/**
 * Contains all the parameters the {@linkplain za.ac.sydario.ctext.CoreTech} core technology engine needs to process the text.
 */
public class CoreTechParameters extends Progress
{       
    /**
     * RegexManager is only useful when dealing with regular expressions, it is just something to keep the state around
     */
    public final RegexManager regexManager;    
    
    /**
     * Set up a CoreTechParameters object for processing a stream with specified parameters
     * @param techName - Name identifying the required core technology
     * @param lang - Language to process the text with
     * @param streamToProcess - The stream of text to process
     * @param isLineLevel - True if processing by line, false if processing by schema item
     * @throws IllegalArgumentException - If the language or core tech are invalid or any required parameters are not specified then this exception is thrown
     */
    public CoreTechParameters(String techName, Language lang, InputStream streamToProcess, boolean isLineLevel) throws IllegalArgumentException
    {              
        //Validate the passed in core tech name, getStandardCoreTechName will return null for an invalid tech name
        this.coreTechReference = CoreTechManager.getStandardCoreTechName(techName);
        
        // Only the stream is set, so getErrorString reports a missing input only when this stream
        // is null.
        this.streamToProcess = streamToProcess; //Assign the stream to process
        this.language = lang; //Assign the language var, validated in getErrorString
        this.isProcessingByLine = isLineLevel; //Processing line by line, setting this to false means the core technology handles the processing as well
        
        this.regexManager = new RegexManager();  //instantiate the regex manager
        
        // Validation runs after every field is assigned, because getErrorString reads the
        // language, the core tech name and the inputs together, and it appends one line per
        // failure.
        String errorString = this.getErrorString();

        // An empty or whitespace-only error string means every check passed, so construction
        // completes.
        if(!Utils.isStringNullOrWhitespace(errorString))
        {
            throw new IllegalArgumentException(errorString);
        }
    }    
    
    /**
     * Set up a CoreTechParameters object for processing a single file with specified parameters
     * @param techName - Name identifying the required core technology
     * @param lang - Language to process the text with
     * @param fileToProcess - A file that contains text to process
     * @param isLineLevel - True if processing by line, false if processing by schema item
     * @throws IllegalArgumentException - If the language or core tech are invalid or any required parameters are not specified then this exception is thrown
     */
    public CoreTechParameters(String techName, Language lang, File fileToProcess, boolean isLineLevel) throws IllegalArgumentException
    {
        //Validate the passed in core tech name, getStandardCoreTechName will return null for an invalid tech name
        this.coreTechReference = CoreTechManager.getStandardCoreTechName(techName);
        
        // The single file is wrapped in a new list, so a null file still counts as one entry and
        // is not reported as missing input.
        this.filesToProcess = new ArrayList<>();
        this.filesToProcess.add(fileToProcess); //Assign the files to process vars
        this.language = lang; //Assign the language var, validated in getErrorString
        this.isProcessingByLine = isLineLevel; //Processing line by line, setting this to false means the core technology handles the processing as well
        
        this.regexManager = new RegexManager();  //instantiate the regex manager
        
        String errorString = this.getErrorString();

        if(!Utils.isStringNullOrWhitespace(errorString))
        {
            throw new IllegalArgumentException(errorString);
        }
        
    }
    
    /**
     * Set up a CoreTechParameters object for LID
     * @param techName - Name identifying the required core technology
     * @param lang - Only used to specify unknown LID
     * @throws IllegalArgumentException - If the language or core tech are invalid or any required parameters are not specified then this exception is thrown
     */
    public CoreTechParameters(String techName, Language lang) throws IllegalArgumentException
    {
        //Validate the passed in core tech name, getStandardCoreTechName will return null for an invalid tech name
        this.coreTechReference = CoreTechManager.getStandardCoreTechName(techName);
        
        this.language = lang; //Assign the language var
        this.regexManager = new RegexManager();  //instantiate the regex manager

        // This constructor takes no input, so it skips getErrorString, which would always report a
        // missing stream here. It checks the tech name first, so the contentEquals call never runs
        // on a null reference.
        if(Utils.isStringNullOrWhitespace(this.coreTechReference) || (this.language == Language.NONE && !this.coreTechReference.contentEquals(CoreTechnology.LID.getFullName())))
        {
            throw new IllegalArgumentException("Language or core tech not valid");
        }

    }
    
    /**
     * Set up a CoreTechParameters object for processing multiple files and defaulting to line level processing
     * @param techName - Name identifying the required core technology
     * @param lang - Language to process the text with
     * @param filesToProcess - A list of files to process
     * @throws IllegalArgumentException - If the language or core tech are invalid or any required parameters are not specified then this exception is thrown
     */
    public CoreTechParameters(String techName, Language lang, List<FileItem> filesToProcess) throws IllegalArgumentException
    {
        //Validate the passed in core tech name, getStandardCoreTechName will return null for an invalid tech name
        this.coreTechReference = CoreTechManager.getStandardCoreTechName(techName);
        
        // isProcessingByLine is not assigned here, so it keeps its default of true and processing
        // is line level.
        this.language = lang; //Assign the language var, validated in getErrorString
        
        this.regexManager = new RegexManager();  //instantiate the regex manager
        this.filesToProcess = new ArrayList<>();
        // Only the base name of each upload is kept, so each File is relative to the working
        // directory and its existence is checked there.
        filesToProcess.forEach(fi -> this.filesToProcess.add(fileForItem(fi)));

        String errorString = this.getErrorString();

        if(!Utils.isStringNullOrWhitespace(errorString))
        {
            throw new IllegalArgumentException(errorString);
        }
    }
    
    /**
     * Set up a CoreTechParameters object for processing multiple files and selecting whether to process by line or not
     * @param techName - Name identifying the required core technology
     * @param lang - Language to process the text with
     * @param filesToProcess - A list of files to process
     * @param isLineLevel - True if processing by line, false if processing by schema item
     * @throws IllegalArgumentException - If the language or core tech are invalid or any required parameters are not specified then this exception is thrown
     */
    public CoreTechParameters(String techName, Language lang, List<FileItem> filesToProcess, boolean isLineLevel) throws IllegalArgumentException
    {
        //Validate the passed in core tech name, getStandardCoreTechName will return null for an invalid tech name
        this.coreTechReference = CoreTechManager.getStandardCoreTechName(techName);
        
        this.language = lang; //Assign the language var, validated in getErrorString
        this.isProcessingByLine = isLineLevel; //Processing line by line, setting this to false means the core technology handles the processing as well
        
        this.regexManager = new RegexManager();  //instantiate the regex manager
        this.filesToProcess = new ArrayList<>();
        filesToProcess.forEach(fi -> this.filesToProcess.add(fileForItem(fi)));
        
        String errorString = this.getErrorString();

        if(!Utils.isStringNullOrWhitespace(errorString))
        {
            throw new IllegalArgumentException(errorString);
        }
    }
    
    /**
     * Set up a CoreTechParameters object for processing an array of files and a selection about processing method
     * @param techName - Name identifying the required core technology
     * @param lang - Language to process the text with
     * @param filesToProcess - Array of files to process
     * @param isLineLevel - True if processing by line, false if processing by schema item
     * @throws IllegalArgumentException - If the language or core tech are invalid or any required parameters are not specified then this exception is thrown
     */
    public CoreTechParameters(String techName, Language lang, File[] filesToProcess, boolean isLineLevel) throws IllegalArgumentException
    {
        //Validate the passed in core tech name, getStandardCoreTechName will return null for an invalid tech name
        this.coreTechReference = CoreTechManager.getStandardCoreTechName(techName);
        
        this.language = lang; //Assign the language var, validated in getErrorString
        this.isProcessingByLine = isLineLevel; //Processing line by line, setting this to false means the core technology handles the processing as well
        
        this.regexManager = new RegexManager();  //instantiate the regex manager
        this.filesToProcess = new ArrayList<>();
        // Arrays.asList throws on a null array, and null elements are copied into the list as they
        // are.
        this.filesToProcess.addAll(Arrays.asList(filesToProcess));
        
        String errorString = this.getErrorString();

        if(!Utils.isStringNullOrWhitespace(errorString))
        {
            throw new IllegalArgumentException(errorString);
        }
    }
    
    /**
     * Set up a CoreTechParameters object for processing a single schema item and a selection about processing method
     * @param techName - Name identifying the required core technology
     * @param lang - Language to process the text with
     * @param isLineLevel - True if processing by line, false if processing by schema item
     * @param schemaItemToProcess - Schema item to process
     * @throws IllegalArgumentException - If the language or core tech are invalid or any required parameters are not specified then this exception is thrown
     */
    public CoreTechParameters(String techName, Language lang, boolean isLineLevel, Schema schemaItemToProcess) throws IllegalArgumentException
    {
        //Validate the passed in core tech name, getStandardCoreTechName will return null for an invalid tech name
        this.coreTechReference = CoreTechManager.getStandardCoreTechName(techName);
        
        // A single schema is wrapped in a one-element list. Passing null still gives a non-null
        // list, so the missing-input check passes.
        this.schemasToProcess = new ArrayList<>(); //Assign the schema to process object
        this.schemasToProcess.add(schemaItemToProcess);
        this.language = lang; //Assign the language var, validated in getErrorString
        this.isProcessingByLine = isLineLevel; //Processing line by line, setting this to false means the core technology handles the processing as well
        
        this.regexManager = new RegexManager();  //instantiate the regex manager
        
        String errorString = this.getErrorString();

        if(!Utils.isStringNullOrWhitespace(errorString))
        {
            throw new IllegalArgumentException(errorString);
        }
    }
    
    /**
     * Set up a CoreTechParameters object for processing multiple schema items and a selection about processing method
     * @param techName - Name identifying the required core technology
     * @param lang - Language to process the text with
     * @param isLineLevel - True if processing by line, false if processing by schema item
     * @param schemaItemsToProcess - Schema items to process
     * @throws IllegalArgumentException - If the language or core tech are invalid or any required parameters are not specified then this exception is thrown
     */
    public CoreTechParameters(String techName, Language lang, boolean isLineLevel, List<Schema> schemaItemsToProcess) throws IllegalArgumentException
    {
        //Validate the passed in core tech name, getStandardCoreTechName will return null for an invalid tech name
        this.coreTechReference = CoreTechManager.getStandardCoreTechName(techName);
        
        // The caller's list is kept by reference, so changing it afterwards changes what gets
        // processed and counted.
        this.schemasToProcess = schemaItemsToProcess; //Assign the schema to process object        
        this.language = lang; //Assign the language var, validated in getErrorString
        this.isProcessingByLine = isLineLevel; //Processing line by line, setting this to false means the core technology handles the processing as well
        
        this.regexManager = new RegexManager();  //instantiate the regex manager
        
        String errorString = this.getErrorString();

        if(!Utils.isStringNullOrWhitespace(errorString))
        {
            throw new IllegalArgumentException(errorString);
        }
    }
    
    public String getCoreTechReference()
    {
        return this.coreTechReference;
    }
    
    public final InputStream getStreamToProcess()
    {
        return this.streamToProcess;
    }
    
    public final List<File> getFilesToProcess()
    {
        // A missing list is replaced by an empty one, so callers can iterate without a null check.
        if(this.filesToProcess == null) this.filesToProcess = new ArrayList<>(0);
        return this.filesToProcess;
    }
    
    public final List<Schema> getSchemasToProcess()
    {
        return this.schemasToProcess;
    }

    public Language getLanguage()
    {
        return this.language;
    }
    
    public String getCoreTechnologyName()
    {
        // This returns "" rather than null for an unrecognised tech, unlike getCoreTechReference.
        return (this.coreTechReference == null) ? "" : this.coreTechReference;
    }
     
    protected CoreTechParameters()
    {
        this.regexManager = new RegexManager();
    }
    
    public void setProgressIsPerpetual(boolean perpetual)
    {
        this.isPerpetual = perpetual;
        // A perpetual job uses a fixed maximum of 100 so that the cycling counter in getProgress
        // maps onto a percentage. Turning perpetual off leaves the maximum unchanged.
        maxProgress = this.isPerpetual ? 100 : maxProgress;
    }
    
    public boolean getProcessingByLine()
    {
        return this.isProcessingByLine;
    }
    
    public void setProcessingByLine(boolean byLine)
    {
        this.isProcessingByLine = byLine;
    }
    
    /**
     * Each call counts one processed item, either a line or a paragraph depending on which input
     * initTotalItemsToProcess counted.
     */
    public void updateProgress()
    {
        ++this.progress;
    }
    
    public void initTotalItemsToProcess()
    {
        // The inputs are checked in priority order of stream, then schemas, then files, and only
        // the first one present is counted.
        if(this.streamToProcess != null)
        {
            // Counting reads the whole stream, so a stream without mark support is buffered first
            // and reset to its start afterwards; the stream stays open for the processing.
            if(!this.streamToProcess.markSupported())
                this.streamToProcess = new BufferedInputStream(this.streamToProcess);
            this.maxProgress = this.getTotalItemsToProcess(this.streamToProcess);
        }
        else if(this.schemasToProcess != null && !this.schemasToProcess.isEmpty())
        {
            // This resets the maximum to zero before summing, because the inherited default of 100
            // would otherwise be added to the total.
            this.maxProgress = 0;//start with zero first
            
            this.schemasToProcess
                    .forEach(s -> this.maxProgress += this.getTotalItemsToProcess(s));
        }
        else if(this.filesToProcess != null)
        {
            // If every file is unreadable the maximum stays at 0, so getCompleted is true
            // immediately and getProgress divides by zero.
            this.maxProgress = 0;//start with zero first
            
            this.filesToProcess
                    .forEach(f -> 
                    {
                        try (InputStream stream = new FileInputStream(f.getAbsoluteFile()))
                        {
                            this.maxProgress += this.getTotalItemsToProcess(stream);
                        }
                        catch (IOException e)
                        {
                            //unreadable files are skipped and add nothing to the total
                        }
                    });
        }
    }
    
    protected final String getErrorString()
    {
        StringBuilder errorString = new StringBuilder();
        
        // NONE is accepted only for language identification, since that tech works out the
        // language itself. equals is called on the constant, so a null tech reference is handled
        // without error.
        if(this.language == Language.NONE && !CoreTechnology.LID.getFullName().equals(this.coreTechReference))
        {
            errorString.append(INCORRECT_LANG);
            errorString.append(Utils.NEW_LINE);
        }

        if(Utils.isStringNullOrWhitespace(this.coreTechReference))
        {
            errorString.append(UNKOWN_CORETECH);
            errorString.append(Utils.NEW_LINE);
        }

        // Files and schemas are checked differently: an empty file list counts as missing input,
        // but an empty schema list does not.
        if(this.streamToProcess == null && (this.filesToProcess == null || this.filesToProcess.isEmpty()) && this.schemasToProcess == null)
        {
            errorString.append(MISSING_STREAM);
            errorString.append(Utils.NEW_LINE);
        }
        
        if(this.filesToProcess != null && !this.filesToProcess.isEmpty())
        {
            // map and forEachOrdered together write each nonexistent file's path followed by a
            // newline, in list order.
            this.filesToProcess.stream()
                    .filter(f -> !f.exists())
                    .map(f -> 
                    {
                        errorString.append(MISSING_STREAM)
                                .append(": ")
                                .append(f.getAbsolutePath());

                        return f;
                    })
                    .forEachOrdered(_item -> errorString.append(Utils.NEW_LINE));
        }        
                
        return errorString.toString();
    }    
   
    //-----------------------------------------------------------------------------------------
    //                                CLASS CONSTANTS AND VARIABLES
    //------------------------------------------------------------------------------------------    
    protected String coreTechReference = null;
    protected InputStream streamToProcess = null;
    protected Language language = Language.NONE;
    protected List<File> filesToProcess = null;
    protected List<Schema> schemasToProcess = null;
    protected boolean isProcessingByLine = true;
    
    private static final String MISSING_STREAM = "The required text or file for processing is not defined or incorrect";
    private static final String INCORRECT_LANG = "Language not specified or incorrectly specified";
    private static final String UNKOWN_CORETECH = "No recognised core technology specified";
    //-----------------------------------------------------------------------------------------
    //                                PRIVATE METHODS
    //------------------------------------------------------------------------------------------    
    
    private static File fileForItem(FileItem fi)
    {
        String name = fi.getName();
        // Both '/' and '\\' are searched because an upload name may carry a client path from
        // either platform. For example, "C:\\docs\\a.txt" gives "a.txt", and a name with no
        // separator gives -1 + 1 = 0, so the whole name is kept.
        int separator = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        return new File(name.substring(separator + 1));
    }
    
    private int getTotalItemsToProcess(Schema schema)
    {
        // A null schema contributes 0 to the total.
        if(schema == null) return 0;
        
        //A Div counts its paragraphs, any other schema item sums the counts of its children
        if(schema instanceof Div)
        {
            Div processItem = (Div)schema;
            
            // A Div is a leaf for counting purposes and its children are not visited. For example,
            // a Div holding 3 paragraphs counts as 3.
            return processItem.getP().size();
        }
        else
        {
            return schema.getChildren().stream()
                    .map(child -> this.getTotalItemsToProcess(child))
                    .reduce(0, Integer::sum);
        }
    }

    private int getTotalItemsToProcess(InputStream s)
    {
        try
        {
            int length = 0;

            if (s.markSupported())
            {
                s.mark(Integer.MAX_VALUE);
            }
            try (InputStreamReader isReader = new InputStreamReader(CloseShieldInputStream.wrap(s), "UTF-8");
                    LineNumberReader brReader = new LineNumberReader(isReader))
            {
                //Skip to the end of the stream so the line number gives the total number of lines
                brReader.skip(Long.MAX_VALUE);
                length = brReader.getLineNumber();
            }

            if (s.markSupported())
            {
                s.reset();
            }
            return length;
        }
        catch (IOException e)
        {
            // A read failure counts the stream as 0 items rather than stopping the counting.
            return 0;
        }
    }
}
