package za.ac.sydario.ctext.server;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.math3.util.Pair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import za.ac.sydario.ctext.CoreTechManager;
import za.ac.sydario.ctext.Progress;
import za.ac.sydario.ctext.utils.CoreTechnology;
import za.ac.sydario.ctext.utils.Language;
import za.ac.sydario.ctext.utils.Utils;

/**
 * Fetches core technology resource files listed in the remote resources index, verifies each by
 * MD5 checksum and records installed versions in a local JSON file. It also listens to its own
 * downloads to report per-file and overall progress.
 */
public class CoreTechDownloadManager extends Progress implements PropertyChangeListener {

    /**
     * Maps each downloaded file name to the version string it was installed at; it is rewritten in
     * full after every file so a partial run still records what finished.
     */
    private final static String VERSION_FILE =
            Paths.get(Utils.getResourcePath(), "installed_versions.json").toString();

    /**
     * The download in flight; read by the progress listener, so it must be set before the download
     * starts firing events.
     */
    private Download current;
    private Double currentDownloadProgress;

    public CoreTechDownloadManager() {
        super();
    }

    /**
     * Downloads the required resources for THIS service
     *
     * @return True if the download was successful.
     *
     * @throws IOException If there are errors while downloading or a file
     * cannot be created.
     * @throws IllegalArgumentException If the language or core technology is
     * null.
     */
    public boolean download(Language language, CoreTechnology technology) throws IOException, IllegalArgumentException {

        // NONE is a valid value here and widens the scope to every language or technology; only
        // null is rejected.
        if (language == null || technology == null) {
            throw new IllegalArgumentException("Language and Coretechnology must have values.");
        }

        try {
            var filesToDownload = getResourcesToDownload(language, technology);

            var versionInfo = getVersionInformation();

            var downloadSuccess = false;
            for (var i = 0; i < filesToDownload.size(); i++) {

                var file = filesToDownload.get(i);

                // The first failure stops the loop and throws, so later files are neither
                // downloaded nor recorded in the version file.
                downloadSuccess = downloadFile(file);
                if (!downloadSuccess) {
                    Logger.getLogger(CoreTechDownloadManager.class.getName()).log(Level.SEVERE, "The file did not download successfully.");
                    throw new IOException("The file did not download successfully.");
                }

                // Each version is written to disk straight after its file succeeds rather than
                // once at the end, so a failure midway keeps the versions of the files already
                // fetched.
                versionInfo.put(file.filename, file.version);
                writeVersionInformation(versionInfo);
            }
            // Set only after all files pass; during the transfer the listener caps progress at 99,
            // so 100 means the whole request finished.
            progress = 100;

            // With an empty file list the loop never runs, so this returns false even though
            // nothing failed.
            return downloadSuccess;
        } catch (IOException e) {
            throw e;
        }
    }

    /**
     * Checks resources for the currently installed technologies and languages
     * for updates and returns if there are any.
     *
     * @return The updates for resources.
     */
    public JSONArray checkForUpdates() {
        var updates = new JSONArray();
        var ct = CoreTechManager.getAvailableCoreTechs();
        // The wrapper lets the checked IOException and JSONException from the update lookup escape
        // a lambda that a plain Consumer would not allow.
        ct.keySet().forEach(Utils.throwingConsumerWrapper(keyStr -> {
            var keyvalue = ct.getJSONArray(keyStr);
            if (keyvalue.length() > 0) {
                for (var lang : keyvalue) {

                    var technology = CoreTechnology.getCoreTechnologyFromText(keyStr);
                    // Tokenisation and sentence separation are skipped; the other resource lookups
                    // treat them as having no files either.
                    if (technology != CoreTechnology.TOK && technology != CoreTechnology.SENT) {

                        var technologyUpdates = constructUpdatesArray(technology, lang.toString());
                        // A plain string containment test is used to avoid adding the same update
                        // object twice, since several keys can produce identical results.
                        if (!updates.toString().contains(technologyUpdates.toString())) {
                            updates.put(technologyUpdates);
                        }
                    }
                }
            }
        }));

        return updates;
    }

    /**
     * Returns the file currently being downloaded and the download progress.
     *
     * @return <code>Pair</code> with the filename and the download progress.
     */
    public Pair<String, Double> getDownloadingFileProgress() {
        if (current != null) {
            return new Pair<>(current.fileName, currentDownloadProgress);
        }
        // Returned when no download has started, so callers always get a non-null pair.
        return new Pair<>("None", 0.0);
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // The new value is the running byte count fired by Download as a Long; a cast to any other
        // type would fail.
        var currentProgress = (Long) event.getNewValue();
        // The file size comes from the Content-Length header; when the server does not send one it
        // is -1, which gives a negative percentage.
        var currentPercentage = (double) currentProgress / (double) current.getFileSize();
        currentDownloadProgress = currentPercentage * 100;

        System.out.println(currentPercentage);

        // Held at 99 so that overall progress only reaches 100 once download has verified and
        // recorded every file.
        if (currentDownloadProgress >= 100) {
            this.progress = 99;
        } else {
            this.progress = currentDownloadProgress.intValue();
        }

        // The console bar is redrawn only when the percentage lands exactly on a multiple of 4,
        // which gives 25 steps. For example, 48% draws 12 hashes and 13 spaces. Other values print
        // nothing.
        if (currentDownloadProgress % 4.0 == 0) {
            var iteration = (int) (currentDownloadProgress / 4.0);
            var progress = String.format("Downloading %s\t[%s%s] %.0f%% \r",
                    current.fileName,
                    "#".repeat(iteration),
                    " ".repeat(25 - iteration), currentDownloadProgress);
            System.out.print(progress);

            if (currentDownloadProgress == 100) {
                System.out.print("\n");
            }
        }
    }

    /**
     * Checks the version file for file versions.
     *
     * @return A <code>JSONObject</code> of file versions
     *
     * @throws IOException If the version file cannot be created
     */
    private JSONObject getVersionInformation() throws IOException {
        var installedVersions = new File(VERSION_FILE);
        var versionInfo = new JSONObject();
        // A missing file is created empty and an empty object is returned; getVersionJSON treats
        // an empty existing file the same way.
        if (installedVersions.exists() && !installedVersions.isDirectory()) {
            versionInfo = getVersionJSON(installedVersions);
        } else {
            try {
                // The resource directory may not exist on first run, and createNewFile fails
                // without it.
                Files.createDirectories(Paths.get(Utils.getResourcePath()));
                installedVersions.createNewFile();
            } catch (IOException e) {
                Logger.getLogger(CoreTechDownloadManager.class.getName()).log(Level.SEVERE, "Could not create version file.");
                throw new IOException("Could not create version file.");
            }
        }
        return versionInfo;
    }

    /**
     * Checks if files needs to be updated for this technology and language.
     *
     * @param technology The core technology to update
     * @param lang The language to update
     *
     * @return A JSONObject specifying related updates
     *
     * @throws IOException If resources and version files cannot be resolved.
     * @throws JSONException If the files to update cannot be resolved.
     */
    private JSONObject constructUpdatesArray(CoreTechnology technology, String lang) throws JSONException, IOException {
        try {
            var updates = new JSONObject();

            var filesToDownload = getResourcesToDownload(Language.getLanguageFromText(lang), technology);

            var versionInfo = getVersionInformation();

            for (var i = 0; i < filesToDownload.size(); i++) {

                var file = filesToDownload.get(i);
                // Files never installed are not reported as updates; only a recorded version that
                // differs from the latest version is reported.
                if (versionInfo.has(file.filename)) {
                    if (!file.version.equals(versionInfo.getString(file.filename))) {
                        // Keeps only files for this language, which drops the shared required and
                        // prerequisite files that carry Language.NONE. The result has the shape
                        // {"abbr": {"lang": "version"}}.
                        if (file.language.getISO2().equals(lang)) {
                            var techAbbreviation = file.technology.getAbbreviation();

                            if (updates.has(techAbbreviation)) {
                                if (!updates.getJSONObject(techAbbreviation).has(lang)) {
                                    updates.getJSONObject(techAbbreviation).put(lang, file.version);
                                }
                            } else {
                                var languageUpdates = new JSONObject();
                                languageUpdates.put(lang, file.version);

                                updates.put(techAbbreviation, languageUpdates);
                            }
                        }
                    }
                }
            }
            return updates;
        } catch (IOException | JSONException e) {
            throw e;
        }
    }

    /**
     * Download files for a specific technology and language from the server.
     *
     * @param file The file to download
     *
     * @return True if the file was downloaded successfully.
     *
     * @throws IOException If the download failed, or the file could not be
     * created.
     */
    private boolean downloadFile(FileObject file) throws IOException {
        try {
            var tech_path = "";
            // OCR files live in a nested tessdata folder, and startDownload builds the same path;
            // the two must agree or the checksum check reads the wrong file.
            if (file.technology.equals(CoreTechnology.OCR)) {
                tech_path = "tessdata";
            }
            var resource_path = Paths.get(Utils.getResourcePath(),
                    file.technology.getAbbreviation().toLowerCase(),
                    tech_path,
                    file.filename);

            current = new CoreTechDownloadManager.Download(file.filename,
                    "https://resources.example/coreresources/" + "/resources/" + file.technology.getAbbreviation().toLowerCase() + "/" + file.filename, file.technology);

            // An existing file with a matching checksum is kept as is. Creating the Download above
            // still opens a connection to fetch the file size, even when nothing is downloaded.
            if (!resource_path.toFile().exists() || !current.checksumCheck(resource_path.toString(), file.checksum)) {
                current.addPropertyChangeListener(this);
                current.startDownload();
                // The checksum is checked again on the new file, so a bad transfer returns false
                // instead of throwing.
                return current.checksumCheck(resource_path.toString(), file.checksum);
            }
            return true;
        } catch (IOException e) {
            Logger.getLogger(CoreTechDownloadManager.class
                    .getName()).log(Level.SEVERE, e.toString());
            throw e;
        }
    }

    /**
     * Writes versions of newly downloaded files into the file version file.
     *
     * @param jsonObject The JSONObject to write
     *
     * @return True if the file was written successfully.
     *
     * @throws IOException If the file could not be written.
     */
    private boolean writeVersionInformation(JSONObject jsonObject) throws IOException {
        // FileWriter truncates the file, so the whole JSON object must be passed each time and not
        // only the new entries.
        try (PrintWriter writer = new PrintWriter(new FileWriter(VERSION_FILE))) {
            writer.write(jsonObject.toString());
            return true;
        } catch (IOException e) {
            Logger.getLogger(CoreTechDownloadManager.class.getName()).log(Level.SEVERE, "Could not write to version file.");
            throw new IOException("Could not write to version file.");
        }
    }

    /**
     * Gets the version file as a formatted JSON object.
     *
     * @param installedVersions The location of the file holding file versions.
     *
     * @return The JSON file version file.
     *
     * @throws IOException If the version file could not be read.
     */
    private JSONObject getVersionJSON(File installedVersions) throws IOException {
        try (Scanner reader = new Scanner(installedVersions)) {
            var versions = new StringBuilder();

            while (reader.hasNextLine()) {
                // Line breaks are dropped; that is harmless for JSON, which does not need them
                // between tokens.
                versions.append(reader.nextLine());
            }
            var jsonObject = new JSONObject();

            if (versions.length() > 0) {
                jsonObject = new JSONObject(versions.toString());
            }
            return jsonObject;
        } catch (IOException e) {
            Logger.getLogger(CoreTechDownloadManager.class.getName()).log(Level.SEVERE, "Could not read version file.");
            throw new IOException("Could not read version file.");
        }
    }

    /**
     * Returns whether a particular core NLP technology is available for a given
     * language.
     *
     * @param language Provided given language.
     * @param technology Provided considered technology type.
     * @return Boolean indicating whether the particular technology is available
     * for the given language.
     *
     * @throws IOException If there are errors getting resources or resources
     * file cannot be read.
     * @throws JSONException If the resources file cannot be formatted properly.
     */
    public boolean isTechnologyLanguageCombinationSupported(Language language, CoreTechnology technology) throws IOException {

        // Unlike download, NONE here never widens the scope; it simply means not supported.
        if (language == Language.NONE || technology == CoreTechnology.NONE) {
            return false;
        }

        try {
            var url = new URL("https://resources.example/coreresources/resources.v2.json");

            var resources = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()))) {
                String readLine;
                while ((readLine = reader.readLine()) != null) {
                    resources.append(readLine);
                }
            }

            if (Utils.isStringNullOrWhitespace(resources.toString())) {
                return false;
            }

            var jsonObject = new JSONObject(resources.toString());

            // Throws JSONException if the index has no entry for this technology, instead of
            // returning false.
            var technologyObject = jsonObject.getJSONObject("technologies").getJSONObject(technology.getAbbreviation().toLowerCase());

            return technologyObject.has(language.getISO2().toLowerCase());
        } catch (IOException | JSONException e) {
            Logger.getLogger(CoreTechDownloadManager.class.getName()).log(Level.SEVERE, e.toString());
            throw e;
        }
    }

    /**
     * Get a list of files to be downloaded and add them to an Array list.
     *
     * @param language The language to configure
     * @param technology The core technology to configure
     *
     * @return The list of files
     *
     * @throws IOException If the resources for this core technology and
     * language cannot be re-read from file or if the resource files cannot be
     * found.
     * @throws JSONException If the resources could not be formatted properly.
     */
    private ArrayList<FileObject> getResourcesToDownload(Language language, CoreTechnology technology) throws IOException, JSONException {
        try {

            var files = new ArrayList<FileObject>();
            var url = new URL("https://resources.example/coreresources/resources.v2.json");

            var resources = new StringBuilder();

            try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()))) {
                String readLine;
                while ((readLine = reader.readLine()) != null) {
                    resources.append(readLine);
                }
            }

            if (Utils.isStringNullOrWhitespace(resources.toString())) {
                Logger.getLogger(CoreTechDownloadManager.class.getName()).log(Level.SEVERE, "Could not get resources file from server.");
                throw new IOException("Could not get resources file from server.");
            }

            var jsonObject = new JSONObject(resources.toString());

            // Prerequisite and shared files are collected before the language files, so download
            // fetches them first.
            if (!technology.equals(CoreTechnology.NONE)) {
                files.addAll(getOtherRequiredModelFiles(jsonObject, technology, language));
            } else {
                for (var tech : CoreTechnology.values()) {
                    files.addAll(getOtherRequiredModelFiles(jsonObject, tech, language));
                }
            }

            files.addAll(getFilesToDownload(jsonObject, language, technology));

            return files;
        } catch (IOException | JSONException e) {
            Logger.getLogger(CoreTechDownloadManager.class
                    .getName()).log(Level.SEVERE, e.toString());
            throw e;
        }
    }

    /**
     * Gets the set of required files for a technology.
     *
     * @param jsonObject The resources file
     * @param technology The core technology
     * @param language The language
     *
     * @return A list of files needing to be downloaded for the core technology
     * with the current language.
     */
    private ArrayList<FileObject> getOtherRequiredModelFiles(JSONObject jsonObject, CoreTechnology technology, Language language) {

        var files = new ArrayList<FileObject>();
        if (technology == CoreTechnology.TOK || technology == CoreTechnology.SENT || technology == CoreTechnology.NONE) {
            return files;
        }

        var technologyObject = jsonObject.getJSONObject("technologies").getJSONObject(technology.getAbbreviation().toLowerCase());

        if (technologyObject.has("prerequisites")) {
            var prerequisites = technologyObject.getJSONArray("prerequisites");
            if (prerequisites.length() > 0) {
                for (var i = 0; i < prerequisites.length(); i++) {
                    // Prerequisites add language files for the named technology only; their own
                    // prerequisites are not followed, so the chain is one level deep.
                    files.addAll(getFilesToDownload(jsonObject, language, CoreTechnology.getCoreTechnologyFromText(prerequisites.get(i).toString())));
                }
            }
        }

        if (technologyObject.has("required")) {
            var required = technologyObject.getJSONObject("required");
            var versions = required.getJSONArray("versions");
            // The last entry of "versions" is taken as the current one; the index must list
            // versions oldest first.
            var version = versions.get(versions.length() - 1).toString();

            var requiredFiles = required.getJSONObject(versions.get(versions.length() - 1).toString()).getJSONArray("files");
            var checksums = required.getJSONObject(versions.get(versions.length() - 1).toString()).getJSONArray("checksums");

            if (requiredFiles.length() > 0) {

                for (var i = 0; i < requiredFiles.length(); i++) {
                    // Files and checksums are paired by position, so both arrays must have the
                    // same order and length.
                    var file = new FileObject(requiredFiles.getString(i), checksums.getString(i),
                            technology, versions.get(versions.length() - 1).toString(), Language.NONE);
                    files.add(file);
                }
            }
        }
        return files;
    }

    /**
     * Identifies which files need to be downloaded.
     *
     * @param jsonObject The resources file
     * @param language The language to configure
     * @param technology The core technology to configure
     *
     * @return List of files to downlaod
     */
    private ArrayList<FileObject> getFilesToDownload(JSONObject jsonObject, Language language, CoreTechnology technology) {

        var files = new ArrayList<FileObject>();
        // With both NONE there is nothing to expand. With one NONE, that axis is widened to every
        // enum value, and addFilesForDownload drops the NONE members again.
        if (language == Language.NONE && technology == CoreTechnology.NONE) {
            return files;
        }

        if (language == Language.NONE) {
            for (var lang : Language.values()) {
                files.addAll(addFilesForDownload(jsonObject, lang, technology));
            }
        } else if (technology == CoreTechnology.NONE) {
            for (var tech : CoreTechnology.values()) {
                files.addAll(addFilesForDownload(jsonObject, language, tech));
            }
        } else {
            files.addAll(addFilesForDownload(jsonObject, language, technology));
        }
        return files;
    }

    /**
     * Adds a list of files of a specific core technology and its version in a
     * list for downloading.
     *
     * @param jsonObject The resources file
     * @param language The language to configure
     * @param technology The core technology to configure
     *
     * @return the list of specific files to download.
     */
    private ArrayList<FileObject> addFilesForDownload(JSONObject jsonObject, Language language, CoreTechnology technology) {

        if (technology == CoreTechnology.NONE || technology == CoreTechnology.SENT || technology == CoreTechnology.TOK || language == Language.NONE) {
            return new ArrayList<>();
        }

        var files = new ArrayList<FileObject>();
        var technologyObject = jsonObject.getJSONObject("technologies").getJSONObject(technology.getAbbreviation().toLowerCase());
        // Languages the technology does not offer are skipped quietly rather than raising an
        // error.
        if (technologyObject.has(language.getISO2().toLowerCase())) {

            var languageObject = technologyObject.getJSONObject(language.getISO2().toLowerCase());
            var versions = languageObject.getJSONArray("versions");
            var filesToDownload = languageObject.getJSONObject(versions.get(versions.length() - 1).toString()).getJSONArray("files");
            var checksums = languageObject.getJSONObject(versions.get(versions.length() - 1).toString()).getJSONArray("checksums");

            for (var i = 0; i < filesToDownload.length(); i++) {
                var file = new FileObject(filesToDownload.getString(i), checksums.getString(i), technology, versions.getString(versions.length() - 1), language);
                files.add(file);
            }
        }
        return files;
    }

    /**
     * Downloads a single file into the resource folder and reports each chunk as a
     * "downloadProgress" property change holding the total bytes received so far.
     */
    private class Download {

        private String fileName;
        private CoreTechnology technology;
        /**
         * An int taken from getContentLength, so files of 2 GiB or more, or responses without a
         * length, give -1.
         */
        private int size;
        private PropertyChangeSupport downloadProgressChange = new PropertyChangeSupport(this);

        public Download(String fileName, String urlString, CoreTechnology technology) throws IOException {
            try {
                this.fileName = fileName;
                this.technology = technology;
                var url = new URL(urlString);
                this.size = this.getFileSizeFromURL(url);
            } catch (IOException e) {
                Logger.getLogger(CoreTechDownloadManager.class.getName()).log(Level.SEVERE, e.toString());
                throw e;
            }
        }

        public void startDownload() throws IOException {
            var techPath = "";
            if (technology.equals(CoreTechnology.OCR)) {
                techPath = "tessdata";
            }
            try {
                var p = Paths.get(Utils.getResourcePath(),
                        technology.getAbbreviation().toLowerCase(), techPath);
                Files.createDirectories(p);

                downloadFile(fileName, technology, p);
            } catch (IOException e) {
                Logger.getLogger(CoreTechDownloadManager.class.getName()).log(Level.SEVERE, e.toString());
                throw e;
            }
        }

        public int getFileSize() {
            return size;
        }

        public void addPropertyChangeListener(PropertyChangeListener listener) {
            downloadProgressChange.addPropertyChangeListener(listener);
        }

        public void removePropertyChangeListener(PropertyChangeListener listener) {
            downloadProgressChange.removePropertyChangeListener(listener);
        }

        private int getFileSizeFromURL(URL url) throws IOException {
            try {
                var conn = url.openConnection();
                var fileSize = conn.getContentLength();
                // The connection is opened only to read the header, and its stream is closed
                // straight away; the body is fetched again by downloadFile.
                conn.getInputStream().close();

                return fileSize;
            } catch (IOException e) {
                Logger.getLogger(CoreTechDownloadManager.class.getName()).log(Level.SEVERE, e.toString());
                throw e;
            }
        }

        private void downloadFile(String file, CoreTechnology technology, Path techPath)
                throws IOException {
            try (var in = new BufferedInputStream(
                    new URL("https://resources.example/coreresources/" + "/resources/" + technology.getAbbreviation().toLowerCase() + "/" + file).openStream()); var fileOutputStream = new FileOutputStream(
                            techPath.resolve(file).toFile())) {

                var buffer = new byte[1024];
                var bytesRead = 0;
                var downloadedFileSize = 0L;
                // Progress is fired before the chunk is written, so listeners can see a byte count
                // slightly ahead of what is on disk.
                while ((bytesRead = in.read(buffer, 0, 1024)) != -1) {
                    var oldDownloadProgress = downloadedFileSize;
                    downloadedFileSize += bytesRead;
                    downloadProgressChange.firePropertyChange("downloadProgress", oldDownloadProgress, downloadedFileSize);

                    fileOutputStream.write(buffer, 0, bytesRead);
                }
            } catch (IOException e) {
                Logger.getLogger(CoreTechDownloadManager.class.getName()).log(Level.SEVERE, e.toString());
                throw e;
            }
        }

        private boolean checksumCheck(String filePath, String checksum) throws IOException {
            try (var is = java.nio.file.Files.newInputStream(Paths.get(filePath))) {

                // The comparison ignores case because md5Hex returns lowercase hex and the index
                // may use uppercase.
                var calculatedChecksum = DigestUtils.md5Hex(is);

                if (calculatedChecksum.equalsIgnoreCase(checksum)) {
                    return true;
                } else {
                    Logger.getLogger(CoreTechDownloadManager.class.getName()).log(Level.SEVERE, "Checksum error: The file did not download successfully.");
                }

                return false;
            } catch (IOException e) {
                Logger.getLogger(CoreTechDownloadManager.class.getName()).log(Level.SEVERE, e.toString());
                throw e;
            }
        }

    }

    /**
     * One entry from the resources index: the file name, its expected MD5, its owning technology,
     * the version it was listed under, and its language, which is NONE for shared files.
     */
    public class FileObject {

        String filename;
        String checksum;
        CoreTechnology technology;
        String version;
        Language language;

        public FileObject(String filename, String checksum, CoreTechnology technology, String version, Language language) {
            this.filename = filename;
            this.checksum = checksum;
            this.technology = technology;
            this.version = version;
            this.language = language;
        }
    }
}
