/*
 * Serves non-GET requests to a text-processing server by reading query parameters, choosing one of
 * several response paths and replying with JSON. handleRequest checks parameters in a fixed order:
 * an available flag returns the catalogue of local core technologies, an updates flag returns
 * pending updates, and otherwise the requested language's model is checked and downloaded if
 * missing before a core technology is loaded and run. processData feeds either a staged file or
 * the text, split into lines, to that technology and collects its output into a JSON array. Any
 * exception becomes a 400 response carrying the exception text.
 */
package za.ac.sydario.ctext.server;

import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;
import io.undertow.util.Headers;
import io.undertow.util.Methods;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Deque;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.PropertyException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;

import za.ac.sydario.ctext.CoreTech;
import za.ac.sydario.ctext.CoreTechManager;
import za.ac.sydario.ctext.CoreTechParameters;
import za.ac.sydario.ctext.io.schema.Div;
import za.ac.sydario.ctext.io.schema.P;
import za.ac.sydario.ctext.modules.LID;
import za.ac.sydario.ctext.modules.OCR;
import za.ac.sydario.ctext.utils.CoreTechnology;
import za.ac.sydario.ctext.utils.Language;
import za.ac.sydario.ctext.utils.Utils;

/**
 * Handles all requests to the CTexT core server. It checks the provided
 * parameters for the requested core technology and language to process,
 * downloads any required resources, and then loads the required core
 * technology.
 */
public class CoreRequestHandler implements HttpHandler {

    /**
     * Query parameter names read by getParameterValue; available, download and updates act as
     * flags selected by any non-blank value, while confidence carries a number.
     */
    private final static String PARAM_CORE = "core";
    private final static String PARAM_LANG = "lang";
    private final static String PARAM_TEXT = "text";
    private final static String PARAM_FILE = "file";
    private final static String AVAILABLE = "available";
    private final static String CONFIDENCE = "confidence";
    private final static String DOWNLOAD = "download";
    private final static String UPDATES = "updates";

    static {
        // turn logging off
        Logger.getRootLogger().setLevel(Level.OFF);
        Logger globalLogger = Logger.getLogger("global");
        globalLogger.setLevel(Level.OFF);
    }

    @Override
    public void handleRequest(HttpServerExchange exchange) {
        try {
            // GET requests end here with nothing sent, so only other methods reach the parameter
            // handling below.
            if (exchange.getRequestMethod() == Methods.GET) {
                // GET is not handled for this URI. Discard request.
                return;
            }
            // set the headers for a JSON response back to the client
            exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "application/json");

            // get the parameters provided
            String lang = getParameterValue(exchange, PARAM_LANG);
            // Each absent parameter comes back as an empty string, so the blank checks below treat
            // absent and blank values alike.
            String core = getParameterValue(exchange, PARAM_CORE);
            String text = getParameterValue(exchange, PARAM_TEXT);
            String file = getParameterValue(exchange, PARAM_FILE);
            String available = getParameterValue(exchange, AVAILABLE);
            String download = getParameterValue(exchange, DOWNLOAD);
            String confidenceString = getParameterValue(exchange, CONFIDENCE);
            String updates = getParameterValue(exchange, UPDATES);

            // The available and updates flags are checked before any language or core is resolved,
            // so they answer even when lang and core are missing.
            if (!Utils.isStringNullOrWhitespace(available)) {
                // return the list of available languages and core techs
                JSONObject ct = CoreTechManager.getAvailableCoreTechs();
                exchange.getResponseSender().send(ct.toString());
                return;
            }
            
            if (!Utils.isStringNullOrWhitespace(updates)) {
                // return the list of available updates
                JSONArray updatesAvailable = checkDownloadUpdates();
                exchange.getResponseSender().send(updatesAvailable.toString());
                return;
            }

            // determine the language
            Language selectedLang = Language.getLanguageFromText(lang);
            // The normalised name is used for loading, while the download check below receives the
            // raw core text and upper-cases it for its catalogue lookup.
            String selectedCore = CoreTechManager.getStandardCoreTechName(core);
            
            Logger.getLogger(CoreRequestHandler.class.getName()).log(Level.INFO, "TESTING");
            boolean downloadSuccess = verifyAndDownloadAvailableModels(core, selectedLang);
            if (!downloadSuccess) {
                // This logger and the one used for confidence messages inherit the root level that
                // the static block sets to OFF.
                Logger.getLogger(CoreRequestHandler.class.getName()).log(Level.FATAL, "There was a problem downloading one or more resources. Could not complete processing.");
            }

            // With the download flag set the request only fetches models: success ends with no
            // body, and failure becomes a 400 through the catch below.
            if(!Utils.isStringNullOrWhitespace(download)) {
                // A processing request goes on, and its technology reports the missing model.
                if (!downloadSuccess)
                    throw new IOException("There was a problem downloading one or more resources.");
                return;
            }
            
            CoreTechParameters params = new CoreTechParameters(selectedCore, selectedLang);
            
            CoreTech tech = CoreTechManager.getLoadedCoreTechForLang(params);

            // This message goes out as plain text under the JSON content type set above, with the
            // default status.
            if (tech == null) {
                // error loading core tech.
                exchange.getResponseSender().send("Error loading core technology. Please contact the developers.");
                return;
            }

            JSONArray result = processData(text, params, tech, confidenceString, file);
            exchange.getResponseSender().send(result.toString());
        } catch(Exception e) {
            // Every failure, including download errors and malformed input, maps to 400 with the
            // exception's toString as the body.
            exchange.setStatusCode(400);
            exchange.getResponseSender().send("Server error: " + e);
        }
    }

    /**
     * Only query parameters are read; a repeated parameter yields its first value, e.g.
     * lang=af&lang=zu gives af, and an absent one yields an empty string rather than null.
     */
    private String getParameterValue(HttpServerExchange exchange, String param) {
        if(exchange == null || param == null)
            return "";

        Deque<String> value = exchange.getQueryParameters().get(param);
        if(value == null)
            return "";

        return value.getFirst();
    }

    /**
     * Only LID accepts a minimum confidence; other technologies ignore the value. Values above 1
     * are read as percentages, so 75 becomes 0.75 while 0.75 stays as is, and unparseable text is
     * logged and ignored rather than failing the request.
     */
    private void setConfidenceValue(CoreTech tech, String confidenceString) {
        if(!Utils.isStringNullOrWhitespace(confidenceString) && tech instanceof LID) {
            try {
                double confidence = Double.parseDouble(confidenceString);
                if(confidence > 1)
                    confidence = confidence / 100.0f;
                ((LID)tech).setMinimumConfidence(confidence);
            } catch(Exception e) {
                Logger.getLogger("CTexTCore").log(Level.INFO, "Confidence value is not valid (between 0 & 1). Ignoring confidence");
            }
        }
    }


    /**
     * Looks up the upper-cased core name in the local catalogue, whose entries are arrays of ISO2
     * language codes. If the core has no entry or its array lacks the language's code, the
     * download manager fetches the model and its result is returned; otherwise true is returned
     * without a download. For example, lid with a code already listed under LID returns true
     * directly.
     */
    private boolean verifyAndDownloadAvailableModels(String core, Language selected_lang) throws Exception {

        try{

            JSONObject ctt = CoreTechManager.getAvailableCoreTechs();
            JSONArray availableLanguages = new JSONArray();

            if (ctt.has(core.toUpperCase())) {
                availableLanguages = ctt.getJSONArray(core.toUpperCase());
            }

            CoreTechDownloadManager downloadManager = new CoreTechDownloadManager();
            boolean success;

            if (!availableLanguages.toList().contains(selected_lang.getISO2())) {
                success = downloadManager.download(selected_lang, CoreTechnology.getCoreTechnologyFromText(core));
            } else {
                success = true;     // if locally available, ensure we return true
            }
            return success;
            
        }catch(Exception e){
            throw e;
        }
    }
    
    /**
     * Creates a new download manager per call and returns its update list unchanged.
     */
    private JSONArray checkDownloadUpdates() throws IOException {
        CoreTechDownloadManager downloadManager = new CoreTechDownloadManager();
        return downloadManager.checkForUpdates();
    }

    /**
     * Returns an empty array when params or tech is null or when the named file does not exist;
     * otherwise the array holds either one element for staged files, one nested array per line for
     * LID, or one JSON object for other technologies.
     */
    private JSONArray processData(String textToProcess, CoreTechParameters params, CoreTech tech, String confidenceString, String fileName) throws IOException, PropertyException, JAXBException {
        if(params == null || tech == null)
            return new JSONArray();

        if(!Utils.isStringNullOrWhitespace(confidenceString)) {
            setConfidenceValue(tech, confidenceString);
        }

        if(!Utils.isStringNullOrWhitespace(fileName)) {
            // Only a file below the folder that the server was started in is read.
            Path folder = Paths.get("").toAbsolutePath();
            File file_path = folder.resolve(fileName).normalize().toFile();
            // Normalising removes .. segments before the prefix check, so a name such as ../x
            // resolves outside the folder and is rejected, and an absolute name replaces the
            // folder in resolve and fails the same check unless it lies below it.
            if(!file_path.toPath().startsWith(folder))
                throw new IOException("The file is not below the server's folder: " + fileName);
            if(!file_path.exists()) {
                return new JSONArray();
            } else {
                params.getFilesToProcess().add(file_path);
            }
        }
        
        JSONArray result = new JSONArray();
        if(!params.getFilesToProcess().isEmpty()) {
            // files staged for processing take precedence over the text parameter
            if(tech instanceof LID) {
                // LID processes the file as a whole rather than line by line
                params.setProcessingByLine(false);
            }

            // The whole batch of staged files produces a single element in the result.
            result.put(tech.processWithParamData(params));
        } else {
            if(tech instanceof OCR) 
                throw new IOException("OCR only supports file processing. The current input cannot be processed with OCR.");

            if(tech instanceof LID) {
                // Finished-processing is cleared before and set after the loop to bracket a
                // multi-line run. Splitting on runs of CR and LF drops blank lines between text,
                // so a\r\n\r\nb gives two lines, but a leading line break or empty text still
                // yields one empty line.
                tech.setFinishedProcessing(false);
                for (String line : textToProcess.split("[\r\n]+")) {
                    JSONArray output = tech.processString(line, params);
                    // Each line adds its own nested array, so the result is an array of per-line
                    // arrays.
                    result.put(output);
                }
                tech.setFinishedProcessing(true);
            } else {
                // create our XML document (i.e. folia object)
                Div div = new Div();
                tech.setFinishedProcessing(false);
                for(String line : textToProcess.split("[\r\n]+")) {
                    P lineParagraph = Utils.textLineToParagraph(line);
                    P output = tech.processFoliaParagraph(lineParagraph, params);
                    // Lines for which the technology returns null are left out of the Div.
                    if(output != null)
                        div.getP().add(output);
                }
                tech.setFinishedProcessing(true);

                // The Div is marshalled to formatted XML and then converted by XML.toJSONObject,
                // so the client receives the document structure as one JSON object.
                JAXBContext jcontext = JAXBContext.newInstance(Div.class);
                Marshaller marshaller = jcontext.createMarshaller();
                marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
                try (StringWriter sw = new StringWriter()) {
                    marshaller.marshal(div, sw);
                    JSONObject obj = XML.toJSONObject(sw.toString());
                    result.put(obj);
                }
            }
        }
        
        return result;
    }
}
