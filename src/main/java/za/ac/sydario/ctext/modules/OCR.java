/*
 * Runs Tesseract through tess4j to read text from images and PDFs behind the pipeline's CoreTech
 * interface. A static block prepares one engine shared by all instances, loading the bundled
 * native library on Linux and refusing Mac; if that fails the engine stays null and
 * processWithParamData refuses to run. processWithParamData sends a stream to processImageFile or
 * a file list to processFiles, which routes by extension to processPdfFile or processImageFile.
 * Each of those reapplies language and data path through updateSettings before recognising, and
 * available languages follow the .traineddata files in the tessdata folder.
 */
package za.ac.sydario.ctext.modules;

import com.sun.jna.Platform;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Locale;

import javax.imageio.ImageIO;

import net.sourceforge.tess4j.ITesseract;
import net.sourceforge.tess4j.Tesseract;
import net.sourceforge.tess4j.TesseractException;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import za.ac.sydario.ctext.CoreTech;
import za.ac.sydario.ctext.CoreTechManager;
import za.ac.sydario.ctext.CoreTechParameters;
import za.ac.sydario.ctext.io.schema.P;
import za.ac.sydario.ctext.utils.CoreTechnology;
import za.ac.sydario.ctext.utils.Language;
import za.ac.sydario.ctext.utils.Utils;

/**
 *
 * Class for Optical Character Recognition
 *
 */
public class OCR extends CoreTech {

    /**
     * Folder holding the <iso2>.traineddata models; used both to list languages and as Tesseract's
     * data path.
     */
    private static final File TESSDATA_DIRECTORY = Paths.get(
            Utils.getResourcePath(), "ocr", "tessdata")
            .toFile();

    public static final String TECHNOLOGY_NAME = CoreTechnology.OCR.getFullName();

    private static final String UNSUPPORTED_FILE_TYPE = "OCR only supports *.jpg|png|pdf|bmp|tiff processing";

    private static ITesseract OCR_ENGINE = null;

    static {
        try {
            // On Linux the library folder is first populated through Utils.moveModelFiles, then
            // libtesseract.so is loaded by absolute path before Tesseract is created.
            if (Platform.isLinux()) {
                File path = new File(Utils.getResourcePath(), "lib");
                Utils.moveModelFiles(path, "lib");

                path = new File(path.getAbsoluteFile(), "libtesseract.so");

                System.load(path.getAbsolutePath());
            } else if (Platform.isMac()) {
                // Thrown inside the try, so it is caught below and only printed; OCR_ENGINE stays
                // null and later processing fails with "OCR engine not loaded."
                throw new UnsupportedOperationException("OCR for Mac is not currently supported. ");
            }

            OCR_ENGINE = new Tesseract();
        } catch (UnsatisfiedLinkError | Exception err) {
            // UnsatisfiedLinkError is an Error, not an Exception, hence the multi-catch; either
            // way the engine is left null.
            System.err.append(err.toString());
        }
    }

    public OCR() throws IOException {
        super();
    }

    /**
     * A stream takes priority: the file list is used only when no stream is given. With neither,
     * the result is {TECHNOLOGY_NAME: ["Stream is null"]}. Stream results are nested under
     * TECHNOLOGY_NAME, while file results are keyed directly by file name. finishedProcessing is
     * set true before each normal return.
     */
    @Override
    public JSONObject processWithParamData(CoreTechParameters params) throws IOException {
        if (OCR_ENGINE == null)
            throw new IOException("OCR engine not loaded.");

        params.setProgressIsPerpetual(true);
        finishedProcessing = false;

        JSONObject objToReturn = new JSONObject();
        JSONArray toReturn = new JSONArray();

        if (params.getStreamToProcess() == null && (params.getFilesToProcess() == null ||
                params.getFilesToProcess().isEmpty())) {
            toReturn.put("Stream is null");

            objToReturn.put(TECHNOLOGY_NAME, toReturn);
            finishedProcessing = true;
            return objToReturn;
        }

        if (params.getStreamToProcess() == null) {
            objToReturn = processFiles(params);
            finishedProcessing = true;
            return objToReturn;
        }

        toReturn = processImageFile(params, params.getStreamToProcess());

        objToReturn.put(TECHNOLOGY_NAME, toReturn);
        finishedProcessing = true;

        return objToReturn;
    }

    /**
     * Text input is not supported; the reply is a one-element array holding that message rather
     * than an exception.
     */
    @Override
    public JSONArray processString(String stringToProcess,
                                   CoreTechParameters params)
            throws IOException {
        JSONArray toReturn = new JSONArray();
        toReturn.put("OCR doesn't support text processing");
        return toReturn;
    }

    @Override
    public P processFoliaParagraph(P paragraphToProcess,
                                   CoreTechParameters params)
            throws UnsupportedOperationException, IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public P convertToFoliaParagraph(JSONArray result, P originalParagraph) {
        throw new UnsupportedOperationException();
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
        return CoreTechnology.OCR.getAbbreviation();
    }

    /**
     * Accepts "7", the abbreviation or the full name, ignoring case and surrounding spaces.
     */
    @Override
    public boolean isVariantName(String variant) {
        String value = variant.trim().toLowerCase(Locale.ENGLISH);
        switch (value) {
            case "7":
            case "ocr":
            case "optical character recognition":
                return true;
        }

        return false;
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
     * Asks CoreTechManager for the loaded OCR instance for lang rather than constructing a new
     * one.
     */
    public static final CoreTech getOCR(Language lang) {
        CoreTechParameters tempParams = new CoreTechParameters(TECHNOLOGY_NAME, lang);
        return CoreTechManager.getLoadedCoreTechForLang(tempParams);
    }

    /**
     * A language is available when tessdata holds <lower-case ISO2>.traineddata; NONE never is.
     */
    private boolean modelAvailableForLanguage(Language lang) {
        if (lang == Language.NONE)
            return false;

        File model_path = Paths.get(TESSDATA_DIRECTORY.getAbsolutePath(),
                lang.getISO2().toLowerCase() + ".traineddata").toFile();
        return model_path.exists();
    }

    /**
     * Called before every recognition because the one engine is shared and the language can differ
     * between requests. Throws IllegalArgumentException for NONE or a missing tessdata folder;
     * being a runtime exception, it is not caught by the IOException handlers in processFiles.
     */
    private void updateSettings(Language lang) throws IOException {
        if (lang == Language.NONE) 
            throw new IllegalArgumentException("Language not supported: "
                    + lang.getFullName());

        if (OCR_ENGINE != null) {
            OCR_ENGINE.setLanguage(lang.getISO2().toLowerCase());
            // Tesseract variable giving the resolution to assume, fixed at 300 DPI for every
            // request.
            OCR_ENGINE.setVariable("user_defined_dpi", "300");
            
            if (!TESSDATA_DIRECTORY.exists()) {
                throw new IllegalArgumentException("Could not copy files to: " +
                        TESSDATA_DIRECTORY.getAbsolutePath());
            }

            OCR_ENGINE.setDatapath(TESSDATA_DIRECTORY.getAbsolutePath());
        }
    }

    /**
     * Produces one entry per file name, each a JSON array holding the recognised text or an error
     * message. Files sharing a name overwrite earlier entries. Extensions are compared in lower
     * case, and .tmp files are handled as images.
     */
    private JSONObject processFiles(CoreTechParameters params) {
        JSONObject objToReturn = new JSONObject();

        for (File f : params.getFilesToProcess()) {
            JSONArray toReturn = new JSONArray();

            String ext = FilenameUtils.getExtension(f.getName()).toLowerCase(
                    Locale.ENGLISH);

            switch (ext) {
                case "jpg":
                case "bmp":
                case "tiff":
                case "png":
                case "pdf":
                case "tmp":
                    // PDFs go to Tesseract as a file; the other types are opened as a stream and
                    // decoded with ImageIO.
                    if (ext.equalsIgnoreCase("pdf")) {
                        try {
                            toReturn = processPdfFile(params, f);

                            objToReturn.put(f.getName(), toReturn);
                        } catch (IOException err) {
                            toReturn.put(err.getMessage());
                            objToReturn.put(f.getName(), toReturn);
                        }
                    } else {
                        try (FileInputStream fis = new FileInputStream(f)) {
                            toReturn = processImageFile(params, fis);

                            objToReturn.put(f.getName(), toReturn);
                        } catch (IOException Err) {
                            toReturn.put(Err.getMessage());
                            objToReturn.put(f.getName(), toReturn);
                        }
                    }
                    break;
                default:
                    toReturn.put(UNSUPPORTED_FILE_TYPE);
                    objToReturn.put(f.getName(), toReturn);
                    break;
            }
        }

        return objToReturn;
    }

    private JSONArray processPdfFile(CoreTechParameters params, File pdfFile)
            throws IOException {
        if (OCR_ENGINE != null) {
            updateSettings(params.getLanguage());

            JSONArray toReturn = new JSONArray();
            try {
                // A Tesseract failure becomes the array's single message entry instead of
                // propagating.
                String result = OCR_ENGINE.doOCR(pdfFile);

                toReturn.put(result);
            } catch (TesseractException e) {
                toReturn.put(e.getMessage());
            }
            return toReturn;
        }

        return new JSONArray();
    }

    /**
     * Decodes the stream with ImageIO and recognises it, returning a one-element array with the
     * text or the error message. Catching Error as well turns failures such as OutOfMemoryError
     * into a message entry.
     */
    private JSONArray processImageFile(CoreTechParameters params,
                                       InputStream stream) throws IOException {
        if (OCR_ENGINE != null) {
            updateSettings(params.getLanguage());

            JSONArray toReturn = new JSONArray();

            BufferedImage image = null;

            try {
                image = ImageIO.read(stream);

                String result = OCR_ENGINE.doOCR(image);
                toReturn.put(result);
            } catch (TesseractException | Error err) {
                toReturn.put(err.getMessage());
            } finally {
                // flush releases the decoded image's resources whether or not recognition
                // succeeded.
                if (image != null) {
                    image.flush();
                }
            }
            return toReturn;
        }

        return new JSONArray();
    }
}
