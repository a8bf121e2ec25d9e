package za.ac.sydario.ctext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import za.ac.sydario.ctext.io.schema.Div;
import za.ac.sydario.ctext.io.schema.P;
import za.ac.sydario.ctext.io.schema.Schema;
import za.ac.sydario.ctext.utils.Language;
import za.ac.sydario.ctext.utils.Utils;

/**
 * The base of every core technology module. It holds the generic processing of streams, files and
 * schema items, which hand each line or paragraph to the module's own processing methods.
 */
public abstract class CoreTech implements ICoreTech
{
    /**
     * False while processWithParamData runs, and true once it returns or throws.
     */
    protected boolean finishedProcessing = false;

    /**
     * @return The standard name of the core technology
     */
    public abstract String getStandardName();

    /**
     * @return The abbreviation of the core technology, which also names its model folder
     */
    public abstract String getShortName();

    /**
     * @param variant - A name given for the core technology
     * @return True if the name is one of the names of this core technology
     */
    public abstract boolean isVariantName(String variant);

    /**
     * Processes the schema items, the stream and the files of the parameters. The stream's result is
     * keyed by the standard name and each file's result by the file's name; a text processed by
     * line gives an array with one result per line, a text processed whole gives
     * {standard name: result}.
     */
    @Override
    public JSONObject processWithParamData(CoreTechParameters params) throws IOException
    {
        // The flag is cleared first and set again in the finally block, so it reads true after a
        // failure as well as after a success.
        setFinishedProcessing(false);
        JSONObject toReturn = new JSONObject();
        try
        {
            // Schemas are changed in place and add nothing to the returned object; only the stream
            // and the files produce entries.
            if(params.getSchemasToProcess() != null)
                processSchemas(params.getSchemasToProcess(), params);

            if(params.getStreamToProcess() != null)
                toReturn.put(getStandardName(), processStream(params.getStreamToProcess(), params));

            // getFilesToProcess never returns null, so this loop needs no check; with no files it
            // does nothing.
            for(File f : params.getFilesToProcess())
                processFile(f, toReturn, params);
        }
        finally
        {
            setFinishedProcessing(true);
        }
        return toReturn;
    }

    /**
     * Replaces each paragraph of every Div with its processed form and walks into the children of
     * other schema items.
     * @param schemas - Schema items to process
     * @param params - Parameters for the processing
     * @return False if the processing was cancelled
     * @throws IOException - Thrown if a paragraph could not be processed
     */
    public boolean processSchemas(List<Schema> schemas, CoreTechParameters params) throws IOException
    {
        if(schemas == null)
            return false;

        for(Schema schema : schemas)
        {
            if(schema instanceof Div)
            {
                List<P> paragraphs = ((Div)schema).getP();
                for(int i = 0; i < paragraphs.size(); i++)
                {
                    // Cancellation is checked before each paragraph, so paragraphs already
                    // replaced stay replaced when it stops.
                    if(params.getCancelled())
                        return false;
                    paragraphs.set(i, processFoliaParagraph(paragraphs.get(i), params));
                    params.updateProgress();
                }
            }
            else if(schema != null && !processSchemas(schema.getChildren(), params))
                return false;
        }
        return true;
    }

    @Override
    public boolean isAvailableForLanguage(Language language)
    {
        return getAvailableLanguages().contains(language);
    }

    @Override
    public boolean getFinishedProcessing()
    {
        return finishedProcessing;
    }

    @Override
    public void setFinishedProcessing(boolean finished)
    {
        finishedProcessing = finished;
    }

    @Override
    public String getModelPath()
    {
        // Locale.ENGLISH keeps the folder name independent of the default locale, which could
        // otherwise change how letters such as 'I' are lowercased.
        return Paths.get(Utils.getResourcePath(), getShortName().toLowerCase(Locale.ENGLISH)).toString();
    }

    private void processFile(File f, JSONObject toReturn, CoreTechParameters params) throws IOException
    {
        // Directories are walked recursively, and every result is keyed by the bare file name, so
        // a later file with the same name replaces an earlier entry.
        if(f.isDirectory())
        {
            for(File sub : f.listFiles())
                processFile(sub, toReturn, params);
            return;
        }
        // The file stream is closed once its text has been read and processed.
        try(InputStream stream = new FileInputStream(f))
        {
            toReturn.put(f.getName(), processStream(stream, params));
        }
    }

    private Object processStream(InputStream stream, CoreTechParameters params) throws IOException
    {
        // The whole text is read into memory as UTF-8 before any processing starts.
        String text = IOUtils.toString(stream, StandardCharsets.UTF_8);
        if(!params.getProcessingByLine())
            return new JSONObject().put(getStandardName(), processString(text, params));

        JSONArray lines = new JSONArray();
        // Lines split on LF or CRLF, and String.split drops trailing empty strings, so
        // "a\r\nb\n\n" gives 2 lines.
        for(String line : text.split("\\r?\\n"))
        {
            // On cancellation the array holds only the lines processed so far.
            if(params.getCancelled())
                break;
            lines.put(processString(line, params));
            params.updateProgress();
        }
        return lines;
    }
}
