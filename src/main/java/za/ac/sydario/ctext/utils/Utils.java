package za.ac.sydario.ctext.utils;

import com.sun.jna.Platform;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.function.Consumer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

import org.apache.commons.cli.Option;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;

import za.ac.sydario.ctext.io.schema.FoLiA;
import za.ac.sydario.ctext.io.schema.P;
import za.ac.sydario.ctext.io.schema.S;
import za.ac.sydario.ctext.io.schema.W;

/**
 * Utility class for the CTexT application
 */
public class Utils {

    // -- Constants and fields ---------------------------------
    public static final String DEFAULT_ENCODING = "UTF-8";
    public static final String LIB_DIRECTORY = "lib";
    public static final String MODELS_DIRECTORY = "models";
    public static String DELIMITER = "\t";
    public static final String NEW_LINE = System.getProperty("line.separator");
    public static final String RESOURCE_SERVER_URL = Utils.isStringNullOrWhitespace(System.getenv(Utils.RES_SERVER)) ? "https://downloads.example/ctextcoreresources/" : System.getenv(Utils.RES_SERVER);
    private static String EXEC_DIR = null;
    private static final String RES_DEFAULT = "CTEXT_CORE_RESOURCES";
    private static final String RES_SERVER = "CTEXT_CORE_RESOURCE_SERVER";
    private static final String DEFAULT_PUNC_STRING = "…!?,:;{}[]()<>\"'.";

    // -- Methods ----------------------------------------------
    /**
     * Determines the directory containing the model resources, either below the location of the
     * running code or below the directory named by the CTEXT_CORE_RESOURCES environment variable
     * @return String containing the absolute path
     * @throws AssertionError Thrown if the UTF-8 cannot be decoded.
     */
    public static String getResourcePath() throws AssertionError {
        // Resolve the path to the jar file and extract the directory
        try {
            // The code-source directory is computed once and cached. It is the parent of the
            // running jar or classes directory.
            if (EXEC_DIR == null)
                EXEC_DIR = new File(URLDecoder.decode(Utils.class.getProtectionDomain().getCodeSource().getLocation().getFile(), DEFAULT_ENCODING)).getParent();

            // A non-blank CTEXT_CORE_RESOURCES overrides the jar location. The result is always
            // "<base>/models".
            if (!Utils.isStringNullOrWhitespace(System.getenv(RES_DEFAULT)))
                return Paths.get(System.getenv(RES_DEFAULT), MODELS_DIRECTORY).toFile().getAbsolutePath();
            else
                return Paths.get(EXEC_DIR, MODELS_DIRECTORY).toFile().getAbsolutePath();
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a required charset on every Java platform, so this branch is not expected
            // to run.
            throw new AssertionError(DEFAULT_ENCODING + " is unknown. This should be impossible, so good luck with the end of the world.");
        }
    }

    /**
     * Opens a connection to the resource server
     * @param url Address to connect to
     * @return The HTTP connection for the address
     * @throws IOException The connection could not be opened
     */
    public static HttpURLConnection openConnection(URL url) throws IOException {
        return (HttpURLConnection) url.openConnection();
    }

    /**
     * Checks whether the string has no content or is filled with whitespace
     * @param value String to be checked
     * @return Result of the test
     */
    public static boolean isStringNullOrWhitespace(String value) {
        // Whitespace is judged by Character.isWhitespace, which excludes non-breaking space
        // U+00A0.
        if (value == null || value.isEmpty())
            return true;
        for (char c : value.toCharArray())
            if (!Character.isWhitespace(c))
                return false;
        return true;
    }

    /**
     * Removes one or more characters from the start and/or end of a string
     * @param s String to be trimmed
     * @param trimChar Character to be trimmed
     * @return Trimmed string
     */
    public static String trimCharacters(String s, char trimChar) {

        if (s == null)
            return null;

        int length = s.length();
        int start = 0;
        int end = length - 1;

        // Example: trimming '"' from "\"\"ab\"" gives "ab". A string made only of trim characters
        // gives "".
        while (start < s.length() && s.charAt(start) == trimChar)
            start++;

        // end stays >= start, so the two scans cannot cross and substring never receives a
        // negative range.
        while (end >= start && s.charAt(end) == trimChar)
            end--;

        return (s.substring(start, end + 1));
    }

    /**
     * Removes one or more characters from the start and/or end of a string
     * @param s String to be trimmed
     * @param trimChars Characters to be trimmed
     * @return Trimmed string
     */
    public static String trimCharacters(String s, char[] trimChars) {

        if (s == null)
            return null;

        boolean matched;

        int length = s.length();
        int start = 0;
        while (start < length) {
            char startChar = s.charAt(start);

            matched = false;
            for (int i = 0; i < trimChars.length; i++) {
                if (startChar == trimChars[i]) {
                    matched = true;
                    break;
                }
            }

            if (!matched)
                break;
            start++;
        }

        int end = length - 1;
        while (end >= start) {
            char endChar = s.charAt(end);

            matched = false;
            for (int i = 0; i < trimChars.length; i++) {
                if (endChar == trimChars[i]) {
                    matched = true;
                    break;
                }
            }

            if (!matched)
                break;

            end--;
        }

        // When nothing is trimmed, the original instance is returned instead of a new substring.
        if (end - start + 1 == length)
            return s;
        else
            return (s.substring(start, end + 1));
    }

    /**
     * Checks whether the provided text consists of punctuation only
     * @param s String to be checked
     * @return True if the text is punctuation
     */
    public static boolean getTextIsPunctuationOnly(String s) {
        // s must not be null. An empty string fails the match, so "" is not punctuation only.
        return (RegexManager.getRegex("^\\p{P}+$").matcher(s).matches());
    }

    /**
     * Copies the resources from the reference to the target location
     * @param targetPath Target directory
     * @param resourceString Resources to copy
     * @throws IllegalArgumentException The target path is null or empty
     * @throws IOException An error occurred during the file copy operation
     */
    public static void moveModelFiles(File targetPath, String resourceString) throws IOException {
        if (targetPath == null)
            throw new IllegalArgumentException("Model target path is null or empty");
        try {
            // The platform suffix picks the resource folder, e.g. "lib" on Linux becomes
            // "lib_unix", and Intel macOS uses "_mac_86_64".
            if (Platform.isWindows())
                resourceString += "_win";
            else if (Platform.isMac())
                if (Platform.isARM())
                    resourceString += "_mac";
                else
                    resourceString += "_mac_86_64";
            else
                resourceString += "_unix";
            // Every classpath entry with this name is copied in turn, so later matches can add
            // files alongside earlier ones.
            Enumeration<URL> resources = Utils.class.getClassLoader().getResources(resourceString);
            while (resources.hasMoreElements()) {
                URL resourceUrl = resources.nextElement();
                copyResources(resourceUrl, targetPath);
            }
        } catch (IOException e) {
            throw e;
        }
    }

    /**
     * Create an Option object
     * @param abb Short representation of the option
     * @param name Long representation of the option
     * @param description Description of the option
     * @param required True if the option is required
     * @param hasArguments True if the option contains an argument
     * @return An Option object
     */
    public static Option createOption(String abb, String name, String description, boolean required, boolean hasArguments)
    {
        return Option.builder(abb).desc(description).longOpt(name).required(required).hasArg(hasArguments).build();
    }

    private static void copyResources(URL resourceUrl, File targetPath) throws IOException {
        if (resourceUrl == null)
            return;
        URLConnection urlConnection = resourceUrl.openConnection();
        // Jar resources are extracted entry by entry; plain directories on disk are copied with
        // commons-io.
        if (urlConnection instanceof JarURLConnection)
            copyJarResourceToPath((JarURLConnection) urlConnection, targetPath);
        else {
            File file = new File(URLDecoder.decode(resourceUrl.getPath(), DEFAULT_ENCODING));
            if (file.isDirectory())
                FileUtils.copyDirectory(file, targetPath);
            else {
                // A single file is copied only if the target does not exist yet.
                if (!targetPath.exists())
                    FileUtils.copyFile(file, targetPath);
            }
        }
    }

    private static void copyJarResourceToPath(JarURLConnection jarConnection, File destPath) throws IOException {
        try {
            JarFile jarFile = jarConnection.getJarFile();
            String jarConnectionEntryName = jarConnection.getEntryName();
            Enumeration<JarEntry> e = jarFile.entries();

            while(e.hasMoreElements()) {
                JarEntry jarEntry = e.nextElement();
                String jarEntryName = jarEntry.getName();
                // This is a plain prefix match, so an entry such as "lib_unix2/..." would also
                // match "lib_unix".
                if (jarEntryName.startsWith(jarConnectionEntryName)) {
                    String filename = jarEntryName.substring(jarConnectionEntryName.length());
                    File currentFile = new File(destPath, filename);
                    if (jarEntry.isDirectory()) {
                        if (!currentFile.exists())
                            createPath(currentFile);
                    } else {
                        // Existing files are never overwritten; an outdated file on disk stays in
                        // use.
                        if (!currentFile.exists()) {
                            // Extracted files are scheduled for deletion when the JVM exits, so
                            // extraction is repeated on each run.
                            currentFile.deleteOnExit();
                            try (InputStream is = jarFile.getInputStream(jarEntry); OutputStream out = FileUtils.openOutputStream(currentFile)) {
                                IOUtils.copy(is, out);
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw e;
        }
    }

    /** Write the provided JSON array to the provided file
     * @param outputFile File to which the content should be written
     * @param object JSON array object to be written to the file
     * @throws IOException An error occurred when the file was written
     */
    public static void writeJSONToFile(File outputFile, JSONArray object) throws IOException {
        if (outputFile == null || object == null)
            throw new IOException("No output file specified");

        if (outputFile.getParentFile() != null && !outputFile.getParentFile().exists())
            outputFile.getParentFile().mkdirs();

        try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputFile), DEFAULT_ENCODING))) {
            // Each array element is written on its own line, as in JSON Lines, using the platform
            // line separator.
            for (Object el : object)
            {
                bw.write(el.toString());
                bw.write(NEW_LINE);
            }
        }
    }

    /**
     * Converts a provided text line to a Paragraph object
     * @param line Line to be converted
     * @return Paragraph object representing the line
     */
    public static P textLineToParagraph(String line)
    {
        if (isStringNullOrWhitespace(line))
            return new P();

        P paragraph = new P();
        S sentence = new S();

        int offset = 0, word_id = 1;
        // Normalising first collapses whitespace, so split yields no empty tokens and the offsets
        // refer to the normalised text, not the input.
        line = NormaliseText.normaliseString(line);
        for (String word : line.split("\\s+")) {
            W wd = new W();
            wd.setText(word);
            wd.setid(word_id);
            // The search starts after the previous word, so repeated words get increasing offsets.
            // Example: "a b a" gives offsets 0, 2, 4.
            offset = line.indexOf(word, offset);
            wd.setOffset(offset);
            sentence.getW().add(wd);
            offset += word.length();
            word_id++;
        }

        paragraph.getSentences().add(sentence);

        return paragraph;
    }

    public static void writeFolia(FoLiA folia, File file) throws IOException {
        try {
            JAXBContext jcontext = JAXBContext.newInstance(FoLiA.class);
            Marshaller marshaller = jcontext.createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            try (FileOutputStream fs = new FileOutputStream(file)) {
                marshaller.marshal(folia, fs);
            }
        } catch (IOException | JAXBException exc) {
            throw new IOException(exc);
        }
    }

    public static FoLiA readFolia(File file) {
        if (!file.exists())
            return null;
        try {
            JAXBContext jcontext = JAXBContext.newInstance(FoLiA.class);
            Unmarshaller umarsh = jcontext.createUnmarshaller();
            // Parse without DTDs or external entities
            XMLInputFactory xif = XMLInputFactory.newFactory();
            // DTD support and external entities are switched off before parsing.
            xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            try (InputStreamReader isr = new InputStreamReader(new FileInputStream(file), DEFAULT_ENCODING)) {

                return (FoLiA) umarsh.unmarshal(xif.createXMLStreamReader(isr));
            }
        } catch (IOException | JAXBException | XMLStreamException exc) {
            // Every read or parse failure, like a missing file, gives null, so callers cannot tell
            // them apart.
            return null;
        }
    }

    public static void setDelimiter(String delimiterChar)
    {
        // This changes the global delimiter for every user of Utils.
        DELIMITER = delimiterChar;
    }

    public static String getDefaultPuncString() {
        return DEFAULT_PUNC_STRING;
    }

    public static boolean hasSufficientMemory() {
        // Computing in MB
        double maxMemory=(Runtime.getRuntime().maxMemory()/1024.0)/1024.0;
        double runingMemory=(Runtime.getRuntime().totalMemory()/1024.0)/1024.0;
        // Avoid to compute a precise percentage
        double prensumableFreeMemory = (maxMemory - runingMemory);
        // The check compares against the heap that may still be allocated. Example: with a 1000 MB
        // maximum and 960 MB allocated, 40 < 50, so it returns false.
        return prensumableFreeMemory > (maxMemory * 0.05); // if we have less than 5% of the memory, tell that
    }

    public static Exception getPreventiveMemoryException()
    {
        return new Exception(new OutOfMemoryError());
    }

    private static void createPath(File currentFile) {
        if (currentFile.getParentFile() != null)
            createPath(new File(currentFile.getParentFile().getPath()));
        if (!currentFile.exists())
            currentFile.mkdir();
    }

    /**
     * Creates a consumer that does not throw a checked exception
     * @param throwingConsumer Consumer whose operation may throw an exception
     * @param <T> The object that will be consumed
     * @return A Consumer that wraps any exception in a RuntimeException
     */
    public static <T> Consumer<T> throwingConsumerWrapper(ThrowingConsumer<T, Exception> throwingConsumer)
    {
        return i -> {
            try {
                throwingConsumer.accept(i);
            } catch (Exception e) {
                // Checked exceptions are wrapped with the original kept as the cause;
                // RuntimeExceptions are wrapped as well.
                throw new RuntimeException(e);
            }
        };
    }

    /**
     * Consumer whose operation may throw a checked exception
     * @param <T> The object that will be consumed
     * @param <E> Exception that may be thrown
     */
    @FunctionalInterface
    public interface ThrowingConsumer<T, E extends Exception> {
        void accept(T t) throws E;
    }
}
