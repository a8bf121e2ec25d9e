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
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Scanner;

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

public class CoreTechDownloadManager extends Progress
		implements PropertyChangeListener {

	private static final String VERSION_FILE = Paths.get(Utils.getResourcePath(), "installed_versions.json").toString();
	private Download current;
	private int lastProgressStep = -1;
	private Double currentDownloadProgress = 0.0;

	private static final String RESOURCE_URL = Utils.RESOURCE_SERVER_URL + "resources.v2.json";

	private JSONObject resourceManifest;

	/**
	 * Method downloads a specified core technology model for a specified
	 * language to your machine <br>
	 * This method will automatically download prerequisite models that the
	 * specified model requires
	 *
	 * @param language The language of the models to download <br>
	 *                 Cannot be null
	 *
	 * @param technology The core technology of the models to download <br>
	 *                   Cannot be null
	 *
	 * @return Returns true when all files have been processed
	 *
	 * @throws IOException Check underlying causes for exception:
	 *                     <ul>
	 *                      <li>getResourceManifest()</li>
	 *                      <li>getVersionInformation()</li>
	 *                      <li>writeVersionInformation()</li>
	 *                     </ul>
	 */
	public boolean download(Language language, CoreTechnology technology) throws IOException, IllegalArgumentException
	{
		if (language == null || technology == null)
		{
			throw new IllegalArgumentException("Language and Coretechnology must have values.");
		}

		JSONObject manifest = getResourceManifest();

		ArrayList<FileObject> filesToDownload = getResourcesToDownload(language, technology, manifest);

		JSONObject versionInfo = getVersionInformation();

		for (int i = 0; i < filesToDownload.size(); i++)
		{
			FileObject file = filesToDownload.get(i);
			// The first file that fails stops the download, so it is never recorded.
			if (!downloadFile(file)) { throw new IOException("The file did not download successfully: " + file.filename); }

			// Write version status of file to JSON
			versionInfo.put(file.filename, file.version);
			// The version file is rewritten after every downloaded file, so an interrupted run
			// leaves on record only the files that completed.
			writeVersionInformation(versionInfo);
		}

		progress = 100;

		// False when the manifest lists no file for the request.
		return !filesToDownload.isEmpty();
	}

	/**
	 * Method for checking for updates to models that are already downloaded to
	 * your machine
	 *
	 * @return Returns a JSONArray containing JSONObjects that contain:
	 *         <ul>
	 *         <li>The core technology models that have updates</li>
	 *         <li>The language of the core technology models that have
	 *         updates</li>
	 *         </ul>
	 *
	 * @throws IOException Check underlying causes for exception:
	 *                     <ul>
	 *                      <li>getResourceManifest()</li>
	 *                      <li>getVersionInformation()</li>
	 *                     </ul>
	 */
	public JSONArray checkForUpdates() throws IOException
	{
		JSONArray updates = new JSONArray();
		JSONObject ct = CoreTechManager.getAvailableCoreTechs();

		try
		{
			final JSONObject manifest = getResourceManifest();
			final JSONObject versionInfo = getVersionInformation();

			ct.keySet().forEach(Utils.throwingConsumerWrapper((final var keyStr) -> {
				JSONArray keyvalue = ct.getJSONArray(keyStr);
				if (keyvalue.length() > 0)
				{
					for (Object lang : keyvalue)
					{
						final var technology = CoreTechnology.getCoreTechnologyFromText(keyStr);
						// TOK and SENT are skipped here because getOtherRequiredModelFiles already
						// pulls them in as prerequisites of the other technologies.
						if (technology != CoreTechnology.TOK && technology != CoreTechnology.SENT) // Prerequisites for every core technology,
																					// updates will be handeled by the models
																					// that uses them
						{
							JSONObject technologyUpdates = constructUpdatesArray(technology, lang.toString(), manifest, versionInfo);
							// Duplicates are detected by comparing JSON text. This depends on
							// equal objects serialising identically.
							if (!technologyUpdates.isEmpty() && !updates.toString().contains(technologyUpdates.toString()))
							{
								updates.put(technologyUpdates);
							}
						}
					}
				}
			}));

			return updates;
		}
		catch (IOException e)
		{
			throw new IOException("Failed to fetch updates", e);
		}
	}

	/**
	 * This method allows one to get the progess of the file that's currently
	 * being downloaded
	 *
	 * @return Returns a Pair of String, Double where:
	 *         <ul>
	 *         <li>The string is the file that's currently being downloaded</li>
	 *         <li>The double is the percentage of the file that has been
	 *         downloaded</li>
	 *         </ul>
	 */
	public Pair<String, Double> getDownloadingFileProgress() {
		if (current != null) {
			return new Pair<>(current.fileName, currentDownloadProgress);
		}
		return new Pair<>("None", 0.0);
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// The event's new value is the running byte count fired by Download as a Long, so the cast
		// relies on the "downloadProgress" events carrying longs.
		long currentProgress = (long) event.getNewValue();
		// The size comes from the Content-Length header and is -1 when the server omits it. In
		// that case the method returns early and no percentage or bar is shown.
		long fileSize = current.getFileSize();

		if (fileSize <= 0) {
			return;
		}

		// For example, 4,096 bytes of an 8,192-byte file gives 50.0. The value is capped at 100 in
		// case more bytes arrive than the header announced.
		double currentPercentage = (double) currentProgress / (double) fileSize * 100;
		currentDownloadProgress = Math.min(currentPercentage, 100.0);

		// Progress is held at 99 while a file finishes, so 100 is only reported by download() once
		// every file has been processed.
		if (currentDownloadProgress >= 100) {
			progress = 99;
		} else {
			progress = currentDownloadProgress.intValue();
		}

		// The bar has 25 cells, one per 4 percent. For example, 37.5 percent gives step 9, which
		// draws 9 '#' and 16 spaces.
		final int currentStep = (int) (currentDownloadProgress / 4.0);

		// The line is only reprinted when a new 4 percent step is reached. lastProgressStep is
		// reset to -1 before each file so that step 0 prints once.
		if (currentStep > lastProgressStep) {
			lastProgressStep = currentStep;

			final int iteration = Math.min(currentStep, 25);
			String progressText = String.format("Downloading %s\t[%s%s] %.0f%% \r", current.fileName,
					"#".repeat(iteration), " ".repeat(25 - iteration), currentDownloadProgress);
			System.out.print(progressText);
			System.out.flush();
			if (currentDownloadProgress >= 100) {
				System.out.println();
			}
		}
	}

	/**
	 * Reads the JSON that represents the current version of all models that have
	 * been downloaded
	 *
	 * @return Returns a JSONObject containing the current version of all the
	 *         downloaded models
	 *
	 * @throws IOException Check underlying causes for exception:
	 *                     <ul>
	 *                      <li>getVersionJSON()</li>
	 *                     </ul>
	 */
	private JSONObject getVersionInformation() throws IOException {
		File installedVersions = new File(VERSION_FILE);

		// Create JSON object in Memory
		JSONObject versionInfo = new JSONObject();

		// A missing file or a directory at the path yields an empty object. An empty file on disk
		// is also treated as no versions by getVersionJSON.
		if (installedVersions.exists() && !installedVersions.isDirectory()) {
			versionInfo = getVersionJSON(installedVersions);
		} else {
			try {
				Files.createDirectories(Paths.get(Utils.getResourcePath()));

				// An empty file is created so that later reads find a file. Its contents are only
				// written by writeVersionInformation.
				installedVersions.createNewFile();
			} catch (IOException e) {
				throw new IOException("Failed to create version file", e);
			}
		}

		return versionInfo;
	}

	// Helper methods for checkForUpdates()

	/**
	 * Helper method that constructs JSONObject for the <u>checkForUpdates</u>
	 *
	 * @param technology Core Technology type to check for updates
	 *
	 * @param lang Language of core technology to check for updates
	 *
	 * @param resourceManifest JSONObject containing all available versions of models for updates
	 *
	 * @param versionInfo JSONObject containing all downloaded models and their
	 *                    current versions
	 *
	 * @throws JSONException
	 * @throws IOException   Check underlying causes for exception:
	 *                       <ul>
	 *                       <li>getResourcesToDownload()</li>
	 *                       </ul>
	 */
	private JSONObject constructUpdatesArray(final CoreTechnology technology, final String lang, final JSONObject resourceManifest,
			final JSONObject versionInfo) throws JSONException, IOException {
		try
		{
			JSONObject updates = new JSONObject();
			ArrayList<FileObject> filesToDownload = getResourcesToDownload(Language.getLanguageFromText(lang), technology, resourceManifest);
			for (int i = 0; i < filesToDownload.size(); i++)
			{
				FileObject file = filesToDownload.get(i);

				if (versionInfo.has(file.filename))
				{
					// Only files of the requested language are reported. Language-independent
					// required files carry Language.NONE, so their ISO2 never matches and they
					// never appear as updates.
					if (!file.version.equals(versionInfo.getString(file.filename)) && file.language.getISO2().equals(lang))
					{
						String techAbbreviation = file.technology.getAbbreviation();
						if (updates.has(techAbbreviation))
						{
							// The first file found for a technology/language pair decides the
							// reported version, and later files for the same pair are ignored.
							if (!updates.getJSONObject(techAbbreviation).has(lang))
							{
								updates.getJSONObject(techAbbreviation).put(lang, file.version);
							}
						}
						else
						{
							JSONObject languageUpdates = new JSONObject();
							languageUpdates.put(lang, file.version);
							updates.put(techAbbreviation, languageUpdates);
						}
					}
				}
			}

			return updates;
		}
		catch (IOException | JSONException e)
		{
			throw new IOException("Failed to determine updates for " + technology + "/" + lang, e);
		}
	}

	/**
	 * Method that downloads a single model file from the resource server
	 *
	 * @param file FileObject that has all information about the file to download
	 *
	 * @return Returns true if the file was downloaded correctly and false if it
	 *         failed the checksum check
	 *
	 * @throws IOException Check underlying causes for exception:
	 *                     <ul>
	 *                      <li>Files.deleteIfExists()</li>
	 *                      <li>checksumCheck()</li>
	 *                      <li>startDownload()</li>
	 *                      <li>renamePartFile()</li>
	 *                     </ul>
	 */
	private boolean downloadFile(FileObject file) throws IOException
	{
		String techPath = "";

		if (file.technology.equals(CoreTechnology.OCR)) { techPath = "tessdata"; }

		Path resourcePath = Paths.get(Utils.getResourcePath(),
				file.technology.getAbbreviation().toLowerCase(),
				techPath,
				file.filename);

		current = new Download(file.filename, file.technology);
		Path partFile = current.getPartFilepath(resourcePath);
		try
		{
			// If the final file already exists and its MD5 matches the manifest, the download is
			// skipped. A mismatch falls through and the file is downloaded again.
			if (resourcePath.toFile().exists() && current.checksumCheck(resourcePath, file.checksum)) { return true;	}

			lastProgressStep = -1;
			currentDownloadProgress = 0d;
			current.addPropertyChangeListener(this);
			current.startDownload();
			// The checksum is taken from the .part file before the rename, so a corrupt download
			// never replaces the model file.
			boolean checksumPassed = current.checksumCheck(partFile, file.checksum);

			// On a mismatch the .part file is removed and false is returned, which stops the
			// caller's download.
			if (!checksumPassed)
			{
				Files.deleteIfExists(partFile);

				return false;
			}

			return renamePartFile(resourcePath);
		}
		catch (IOException e)
		{
			try
			{
				// Cleanup failure is attached as suppressed so that the original download error
				// stays the primary cause.
				Files.deleteIfExists(partFile);
			}
			catch (IOException ce)
			{
				e.addSuppressed(ce);
			}

			throw new IOException("Failed to download models for " + file.technology, e);
		}
		finally
		{
			// The listener is removed on every path, including the early return, so later
			// downloads do not notify this manager through an old Download.
			current.removePropertyChangeListener(this);
		}
	}

	/**
	 * Method writes JSON file to disk containing all downloaded models and their
	 * versions
	 *
	 * @param jsonObject The JSONObject to write to disk
	 *
	 * @return Returns true if the file was written
	 *
	 * @throws IOException Check underlying causes for exception:
	 *                     <ul>
	 *                      <li>Standard IO Exception</li>
	 *                     </ul>
	 */
	private boolean writeVersionInformation(JSONObject jsonObject) throws IOException
	{
		// FileWriter truncates, so the whole file is replaced with the serialised object each
		// time.
		try (PrintWriter writer = new PrintWriter(new FileWriter(VERSION_FILE)))
		{
			writer.write(jsonObject.toString());
			return true;
		} catch (IOException e)
		{
			throw new IOException("Failed to write to version file", e);
		}
	}

	/**
	 * Reads the JSON from file that represents the current version information
	 *
	 * @param installedVersions File to read from disk
	 *
	 * @return Returns JSONObject that contains the version information of all
	 *         downloaded
	 *         modules
	 *
	 * @throws IOException Check underlying causes for exception:
	 *                     <ul>
	 *                      <li>Standard IO Exception</li>
	 *                     </ul>
	 */
	private JSONObject getVersionJSON(File installedVersions) throws IOException
	{
		try (Scanner reader = new Scanner(installedVersions))
		{
			StringBuilder versions = new StringBuilder();
			while (reader.hasNextLine())
			{
				versions.append(reader.nextLine());
			}

			JSONObject jsonObject = new JSONObject();

			// An empty file yields an empty object rather than a parse error. Lines are joined
			// without separators, which is fine for JSON whitespace.
			if (versions.length() > 0)
			{
				jsonObject = new JSONObject(versions.toString());
			}

			return jsonObject;
		}
		catch (IOException e)
		{
			throw new IOException("Failed to read version file", e);
		}
	}

	/**
	 * Method for checking if a core technology model and a specified language
	 * combination is supported
	 *
	 * @param language The language to check against for the specified model <br>
	 *                 Cannot be Language.None
	 *
	 * @param technology The core technology model to check <br>
	 *                   Cannot be CoreTechnology.None
	 *
	 * @return Returns true if the combination is supported else returns false
	 *
	 * @throws IOException Check underlying causes for exception:
	 *                     <ul>
	 *                      <li>getResourceManifest()</li>
	 *                      <li>Standard IO Exception</li>
	 *                     </ul>
	 */
	public boolean isTechnologyLanguageCombinationSupported(final Language language, final CoreTechnology technology) throws IOException
	{
		// NONE means "all" elsewhere, so it is never treated as a single supported combination
		// here.
		if (language == Language.NONE || technology == CoreTechnology.NONE) { return false; }

		JSONObject manifest = getResourceManifest();
		
		try
		{
			JSONObject technologies = manifest.getJSONObject("technologies");
			String technologyKey = technology.getAbbreviation().toLowerCase();
			if (!technologies.has(technologyKey)) { return false; }

			JSONObject technologyObject = technologies.getJSONObject(technologyKey);
			// Manifest keys are lowercase technology abbreviations, and under each one the
			// lowercase ISO2 codes of supported languages.
			return technologyObject.has(language.getISO2().toLowerCase());
		}
		catch (JSONException e)
		{
			throw new IOException("Failed to fetch supported technology and language combinations", e);
		}
	}

	/**
	 * Method for getting the latest resource manifest from CTex's core technologies
	 *
	 * @return Returns the resource manifest
	 *
	 * @throws IOException Check underlying causes for exception:
	 *                     <ul>
	 *                      <li>Standard IO Exception</li>
	 *                      <li>getResponseCode()</li>
	 *                      <li>reader.readLine()</li>
	 *                      <li>new JSONObject()</li>
	 *                     </ul>
	 */
	private JSONObject getResourceManifest() throws IOException
	{
		// If we already have the resource manifest, return it immediately
		if (this.resourceManifest != null) { return this.resourceManifest;	}

		// Manifest has not been loaded yet, fetching it from CTex server
		URL url = URI.create(RESOURCE_URL).toURL();
		HttpURLConnection connection = Utils.openConnection(url);
		try
		{
			int responseCode = connection.getResponseCode();

			if (responseCode != 200) // HTTP Status OK
			{
				throw new IOException(
						"Failed to retrieve the resource manifest. "
						+ "Server returned HTTP %d.".formatted(responseCode));
			}

			StringBuilder stringResources = new StringBuilder();

			try (BufferedReader reader = new BufferedReader(
					new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)))
			{
				String line;
				while ((line = reader.readLine()) != null)
					stringResources.append(line);
			}

			String manifestContent = stringResources.toString();

			// An empty or whitespace body is rejected before parsing so that it fails with a
			// clearer message.
			if (Utils.isStringNullOrWhitespace(manifestContent))
			{
				throw new IOException("Failed to retrieve the resource manifest from " + url);
			}

			try
			{
				this.resourceManifest = new JSONObject(manifestContent);
				return this.resourceManifest;
				
			}
			catch (JSONException e)
			{
				throw new IOException("Failed to parse the resource manifest as JSON", e);
			}
		}
		finally
		{
			// The connection is released on every path, including non-200 responses and parse
			// failures.
			connection.disconnect();
		}
	}

	/**
	 * Method gets all files for download based on the language and core technology
	 * specified
	 *
	 * @param language The language of the core technology models to be added
	 *
	 * @param technology The core technology models to be added
	 *
	 * @param resourceManifest The JSONObject from getResourceManifest() that
	 *                         contains
	 *                         the models available to download
	 *
	 * @return Returns an ArrayList of FileObjects that need to be downloaded
	 *
	 * @throws IOException Check underlying causes for exception:
	 *                     <ul>
	 *                      <li>getOtherRequiredModelFiles()</li>
	 *                      <li>getFilesToDownload()</li>
	 *                     </ul>
	 */
	private ArrayList<FileObject> getResourcesToDownload(Language language, CoreTechnology technology,
			JSONObject resourceManifest) throws IOException
	{
		try
		{
			ArrayList<FileObject> files = new ArrayList<>();

			if (!technology.equals(CoreTechnology.NONE))
			{
				// Add prerequisites of the technology requested
				files.addAll(getOtherRequiredModelFiles(resourceManifest, technology, language));
			}
			else
			{
				// all the prerequisites needs to be added of all core technologies and all models of all languages to be added
				for (final CoreTechnology tech : CoreTechnology.values())
				{
					files.addAll(getOtherRequiredModelFiles(resourceManifest, tech, language));
				}
			}
			// Prerequisites and required files are added first, so they are downloaded before the
			// models that depend on them. The list may contain the same file more than once when
			// technologies share prerequisites.
			files.addAll(getFilesToDownload(resourceManifest, language, technology)); // Add the models of the technology requested (of all technologies if technology == CoreTechnology.NONE)

			return files;
		}
		catch (JSONException e)
		{
			throw new IOException("Failed to fetch resources to download", e);
		}
	}

	/**
	 * Get all required models for a specified core technology
	 *
	 * @param jsonObject The JSONObject from getResourceManifest()
	 *
	 * @param technology The technology that the model requires
	 *
	 * @param language The language of the technology that the model requires
	 *
	 * @return Returns an ArrayList of FileObjects that contain all required
	 *         models
	 *
	 * @throws JSONException
	 */
	private ArrayList<FileObject> getOtherRequiredModelFiles(JSONObject jsonObject, final CoreTechnology technology,
			final Language language) {
		ArrayList<FileObject> files = new ArrayList<>();

		// TOK and SENT have no prerequisites of their own, and NONE has no manifest entry. Any
		// other technology must exist under "technologies", or getJSONObject throws JSONException.
		if (technology == CoreTechnology.TOK || technology == CoreTechnology.SENT || technology == CoreTechnology.NONE) { return files; }

		final JSONObject technologyObject = jsonObject.getJSONObject("technologies").getJSONObject(technology.getAbbreviation().toLowerCase());

		// Get prerequisites
		if (technologyObject.has("prerequisites"))
		{
			JSONArray prerequisites = technologyObject.getJSONArray("prerequisites");
			if (prerequisites.length() > 0)
			{
				for (int i = 0; i < prerequisites.length(); i++)
				{
					// Prerequisites are fetched for the same language as the requesting
					// technology, through getFilesToDownload.
					files.addAll(getFilesToDownload(jsonObject, language, CoreTechnology.getCoreTechnologyFromText(prerequisites.get(i).toString()))); // Get files for prerequisite
				}
			}
		}

		// Get required models
		if (technologyObject.has("required"))
		{
			JSONObject required = technologyObject.getJSONObject("required");
			JSONArray versions = required.getJSONArray("versions");
			// The manifest lists versions oldest first, so only the last entry is used.
			JSONArray requiredFiles = required.getJSONObject(versions.get(versions.length() - 1).toString()).getJSONArray("files"); // Last index is last version
			// files and checksums are parallel arrays, and index i of one pairs with index i of
			// the other.
			JSONArray checksums = required.getJSONObject(versions.get(versions.length() - 1).toString()).getJSONArray("checksums"); // Last index is last version
			if (requiredFiles.length() > 0)
			{
				for (int i = 0; i < requiredFiles.length(); i++)
				{
					// Required files are shared by every language, so they are tagged
					// Language.NONE and the latest required version is recorded.
					files.add(new FileObject(requiredFiles.getString(i), checksums.getString(i), technology,
							versions.get(versions.length() - 1).toString(), Language.NONE));
				}
			}
		}

		return files;
	}

	/**
	 * Gets the files of the specified core technology to download
	 *
	 * @param jsonObject The JSONObject from getResourceManifest()
	 *
	 * @param language The language of the specified core technology
	 *
	 * @param technology The core technology model to download
	 *
	 * @return Returns an ArrayList of FileObjects that contain the models to
	 *         download
	 */
	private ArrayList<FileObject> getFilesToDownload(JSONObject jsonObject, final Language language, final CoreTechnology technology)
	{
		ArrayList<FileObject> files = new ArrayList<>();

		// With both set to NONE nothing is selected, because each loop below expands only one of
		// the two dimensions.
		if (language == Language.NONE && technology == CoreTechnology.NONE) { return files; }

		if (language == Language.NONE) // download all languages
		{
			for (final Language lang : Language.values()) { files.addAll(addFilesForDownload(jsonObject, lang, technology)); }
		}
		else if (technology == CoreTechnology.NONE) // download all core technologies
		{
			for (final CoreTechnology tech : CoreTechnology.values()) { files.addAll(addFilesForDownload(jsonObject, language, tech)); }
		}
		else
		{
			files.addAll(addFilesForDownload(jsonObject, language, technology));
		}

		return files;
	}

	/**
	 * Gets the files that need to be downloaded for specified technology &
	 * language combination
	 *
	 * @param jsonObject The JSONObject from getResourceManifest()
	 *
	 * @param language The language of the specified core technology to download
	 *
	 * @param technology The core technology model to download
	 *
	 * @return Returns an ArrayList of FileObjects that needs to be downloaded
	 */
	private ArrayList<FileObject> addFilesForDownload(JSONObject jsonObject, final Language language, final CoreTechnology technology) {
		// SENT and TOK are never downloaded per language here; they only come in as prerequisites
		// through getOtherRequiredModelFiles.
		if (technology == CoreTechnology.NONE || technology == CoreTechnology.SENT
				|| technology == CoreTechnology.TOK || language == Language.NONE) { return new ArrayList<>(); }

		ArrayList<FileObject> files = new ArrayList<>();

		JSONObject technologyObject = jsonObject.getJSONObject("technologies").getJSONObject(technology.getAbbreviation().toLowerCase());

		// A language missing from the technology's manifest entry yields no files rather than an
		// error.
		if (technologyObject.has(language.getISO2().toLowerCase()))
		{
			JSONObject languageObject = technologyObject.getJSONObject(language.getISO2().toLowerCase());

			JSONArray versions = languageObject.getJSONArray("versions");

			JSONArray filesToDownload = languageObject.getJSONObject(versions.get(versions.length() - 1).toString()).getJSONArray("files");

			JSONArray checksums = languageObject.getJSONObject(versions.get(versions.length() - 1).toString()).getJSONArray("checksums");

			for (int i = 0; i < filesToDownload.length(); i++)
			{
				// Create FileObject from the filename, checksum of the file, technology model thats get downloaded,
				//      version of the model and the language of the model
				files.add(new FileObject(filesToDownload.getString(i),
						checksums.getString(i),
						technology,
						versions.getString(versions.length() - 1), language));
			}
		}

		return files;
	}

	/**
	 * A method that renames a file to remove the .part extension
	 *
	 * @param filepath The path for the file to rename
	 *
	 * @return Returns true if the file was renamed
	 *
	 * @throws IOException Check underlying causes for exception:
	 *                     <ul>
	 *                      <li>Files.move()</li>
	 *                     </ul>
	 */
	private boolean renamePartFile(final Path filepath) throws IOException {
		Path partFile = current.getPartFilepath(filepath);

		try
		{
			// REPLACE_EXISTING lets a corrupt or outdated model file be overwritten by the
			// verified download.
			Files.move(partFile, filepath, StandardCopyOption.REPLACE_EXISTING);
			return true;
		}
		catch (IOException e)
		{
			throw new IOException("Failed to create part file", e);
		}
	}

	// Sub-classes ----------------------------------------------------------------------------------------------------------------
	private static final class Download
	{
		private final String fileName;
		private final CoreTechnology technology;
		/**
		 * -1 until the response headers have been read, and it stays -1 if the server gives no
		 * length.
		 */
		private long size = -1;
		private final PropertyChangeSupport downloadProgressChange = new PropertyChangeSupport(this);

		public Download(String fileName, final CoreTechnology technology)
		{
			this.fileName = fileName;
			this.technology = technology;
		}

		public void startDownload() throws IOException
		{
			String techPath = "";

			if (technology.equals(CoreTechnology.OCR)) { techPath = "tessdata"; }

			// OCR files go into a tessdata subfolder. This must match the resourcePath built in
			// the outer downloadFile, or the .part file and final file would be in different
			// folders.
			Path p = Paths.get(Utils.getResourcePath(), technology.getAbbreviation().toLowerCase(), techPath);
			Files.createDirectories(p);
			downloadFile(this.fileName, this.technology, p);
		}

		public long getFileSize() { return this.size; }

		public void addPropertyChangeListener(PropertyChangeListener listener) { downloadProgressChange.addPropertyChangeListener(listener); }

		public void removePropertyChangeListener(PropertyChangeListener listener) { downloadProgressChange.removePropertyChangeListener(listener); }

		private void downloadFile(final String file, final CoreTechnology technology, final Path techPath) throws IOException
		{
			URL url = URI.create(Utils.RESOURCE_SERVER_URL + "resources/"
					+ technology.getAbbreviation().toLowerCase() + "/" + file).toURL();
			HttpURLConnection connection = Utils.openConnection(url);
			
			try
			{
				int responseCode = connection.getResponseCode();
				if (responseCode != 200)
				{
					throw new IOException("Failed to download %s. Server returned HTTP %d."
							.formatted(file, responseCode));
				}

				// The content length may be -1 when unknown, which propertyChange treats as no
				// percentage.
				size = connection.getContentLengthLong();

				try (InputStream is = connection.getInputStream();
						BufferedInputStream bis = new BufferedInputStream(is);
						FileOutputStream fileOutputStream = new FileOutputStream(techPath.resolve(file + ".part").toFile()))
				{
					byte[] buffer = new byte[16 * 1024];
					int bytesRead;
					long downloadedFileSize = 0;

					while ((bytesRead = bis.read(buffer, 0, buffer.length)) != -1)
					{
						// The old value is boxed separately so that PropertyChangeSupport sees two
						// distinct Long values. Equal old and new values would suppress the event.
						Long oldDownloadProgress = downloadedFileSize;
						downloadedFileSize += bytesRead;
						// The event is fired before the bytes are written, so listeners can see a
						// count slightly ahead of the data on disk.
						downloadProgressChange.firePropertyChange("downloadProgress", oldDownloadProgress, downloadedFileSize);
						fileOutputStream.write(buffer, 0, bytesRead);
					}
				}
			}
			finally
			{
				connection.disconnect();
			}
		}

		private boolean checksumCheck(final Path filePath, final String checksum) throws IOException
		{
			try (InputStream is = Files.newInputStream(filePath))
			{
				String calculatedChecksum = DigestUtils.md5Hex(is);

				// Hex case is ignored so the manifest may list the MD5 in upper or lower case.
				return calculatedChecksum.equalsIgnoreCase(checksum);
			}
			catch (IOException e)
			{
				throw new IOException("Failed to calculate checksum", e);
			}
		}

		/**
		 * For example, models/pos/x.bin becomes models/pos/x.bin.part in the same folder, so the
		 * move is a rename within one directory.
		 */
		private Path getPartFilepath(final Path filePath) { return filePath.resolveSibling(filePath.getFileName().toString() + ".part"); }
	}

	/**
	 * Immutable description of one file to fetch. The checksum is compared as MD5 hex, and the
	 * language is NONE for shared required files.
	 */
	private static final class FileObject
	{
		private final String filename;
		private final String checksum;
		private final CoreTechnology technology;
		private final String version;
		private final Language language;

		public FileObject(final String filename, final String checksum, final CoreTechnology technology,
				final String version, final Language language)
		{
			this.filename = filename;
			this.checksum = checksum;
			this.technology = technology;
			this.version = version;
			this.language = language;
		}
	}
}
