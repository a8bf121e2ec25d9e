package za.ac.sydario.ctext.modules;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.collections4.trie.PatriciaTrie;

import za.ac.sydario.ctext.utils.Language;
import za.ac.sydario.ctext.utils.Utils;

/**
 * Per-language n-gram frequency model read from "lid/<iso2>-6.dat", cached beside it as a
 * serialized trie with a ".ptrie" suffix.
 */
public class TrainedLIDModel extends LIDModel
{
	private static final String LANGUAGE_EXCEPTION 		= "Cannot create TraindedLIDModel instance. Language is null";
	private static final String PTRIE_EXT 				= ".ptrie";

	private static final String MODEL_TOKEN_ERROR 		= "Token error in trained Model";

	private PatriciaTrie<Double> _trained_n_grams   = null;
	private Language   _language 			 		= null;

	public TrainedLIDModel(Language language) throws IllegalArgumentException 
	{
		// Language.NONE is rejected like null.
		if(language == null|| language == Language.NONE)
			throw new IllegalArgumentException(LANGUAGE_EXCEPTION);

		_language = language;
	}

	/**
	 * Gets the trained n grams 
	 * @return
	 */
	public PatriciaTrie<Double> getNGrams() {
		return _trained_n_grams;
	}

	/**
	 * Gets the Language
	 * @return
	 */
	public Language getLanguage() {
		return _language;
	}

	@Override
	public void generateModel() throws Exception 
	{
		try 
		{
			//Load the trained lang model from resources
			_trained_n_grams = loadModel(Paths.get(Utils.getResourcePath(), "lid", _language.getISO2().toLowerCase(Locale.getDefault()) + "-6.dat").toString());
		}
		catch (Exception e) {
			throw new Exception(e);
		}
	}

	// Load the trained language model
	private PatriciaTrie<Double> loadModel(String model_location) throws Exception
	{
		File model_path = new File(model_location); 
		File trie_file = new File(model_path.getAbsolutePath() + PTRIE_EXT);

		try
		{
			//Try load from PTrie
			if(trie_file.exists())
			{
				try (FileInputStream fin = new FileInputStream(trie_file); 
						ObjectInputStream obj_in = new ObjectInputStream(fin)) 
				{
					Object o	  = obj_in.readObject();

					if (o instanceof PatriciaTrie) 		
						return (PatriciaTrie<Double>) o; 
				}		
				catch (IOException | ClassNotFoundException e)
				{
					// An unreadable cache is rebuilt from the model below.
				}
			}

			try(InputStream stream = new FileInputStream(model_path);
					BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8")))
			{
				String line = null;

				//Skip a line (model statistics)
				reader.readLine();

				//Load the map from a model as key(N-Gram) - value (frequency) pairs
				Map<String, Double> modelMap = new HashMap<>();

				while((line = reader.readLine()) != null) 
				{
					//Check for memory
					if(!Utils.hasSufficientMemory()) throw Utils.getPreventiveMemoryException();

					// Fixed layout: n-gram in columns 0-5, one separator, frequency from column 7.
					// A line shorter than 7 characters throws StringIndexOutOfBoundsException.
					String n_gram 		= line.substring(0, N);
					String frequency	= line.substring(N + 1);

					//Validate data
					if(Utils.isStringNullOrWhitespace(n_gram) || Utils.isStringNullOrWhitespace(frequency))
						throw new IllegalArgumentException(MODEL_TOKEN_ERROR);

					modelMap.put(n_gram.trim(), Double.valueOf(frequency.trim()));	            	 				    
				}

				//Generate a PatriciaTrie from the map
				PatriciaTrie<Double> modelTrie = new PatriciaTrie<Double>();
				modelTrie.putAll(modelMap);

				//Save the trie model so later loads can read it directly
				try(FileOutputStream f_out = new FileOutputStream(trie_file); 
						ObjectOutputStream obj_out = new ObjectOutputStream(f_out))
				{
					obj_out.writeObject(modelTrie);
				}
				catch (IOException e)
				{
					// The cache only speeds up later loads, so a failed write leaves no partial file
					// and the model is still used.
					trie_file.delete();
				}

				return modelTrie;
			}
		}
		catch(IOException | IllegalArgumentException io)
		{
			throw io;
		}
	}

}
