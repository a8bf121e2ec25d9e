package za.ac.sydario.ctext.modules;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.regex.Matcher;

import org.json.JSONArray;

import za.ac.sydario.ctext.CoreTech;
import za.ac.sydario.ctext.CoreTechManager;
import za.ac.sydario.ctext.CoreTechParameters;
import za.ac.sydario.ctext.io.schema.P;
import za.ac.sydario.ctext.io.schema.S;
import za.ac.sydario.ctext.io.schema.W;
import za.ac.sydario.ctext.utils.CoreTechnology;
import za.ac.sydario.ctext.utils.Language;
import za.ac.sydario.ctext.utils.Utils;

/**
 * Splits text into sentences with a sentence separator for the language, splits each sentence on
 * whitespace, then recursively peels off punctuation unless a token matches one of the keep-whole
 * patterns.
 */
public class Tokeniser extends CoreTech
{
	//For convenience:
	public static final String TECHNOLOGY_NAME	= "Tokeniser";

	/**
	 * Loaded on the first processString call and reused afterwards, so later calls keep the
	 * separator of the first call's language.
	 */
	private CoreTech sentenceSeparator 			= null;

	//Regular expression patterns for dealing with tokenisation logic
	private static final String RX_ELLIPS 					= "^(.*?)(\\.{3,})(.*)$";										//Matches ellipsis: three or more contiguous dots

	private static final String RX_HYPENATED				= "^([\\p{N}\\p{L}]*\\-[\\p{N}\\p{L}]*)+$"; 					//Hyphenated words

	private static final String RX_ENCLITICS 				= "^'([nkts]|[0-9]+)$";											//Enclitics: 'n, 's, 'k, 't, '87 etc.

	private static final String RX_PLURALS 					= "^[\\p{N}\\p{L}\\-]+\\([\\p{N}\\p{L}\\-]*(e|s)\\)$";			//Constructs such as propellant(s) or part(e)

	/**
	 * Peels one trailing character per recursion; the hyphen is excluded so a trailing "-" stays
	 * attached. "(.+)" needs at least two characters.
	 */
	private static final String RX_ENDS_PUNCT 				= "(.+)([^\\p{N}\\p{L}\\-])$";									//Ends in punctuation/special character other than - e.g. door/
	/**
	 * The dot is excluded, so leading dots are left for the ellipsis or punctuation-split rules.
	 */
	private static final String RX_START_PUNCT 				= "^([^\\p{N}\\p{L}\\-.])(.+)";										//Starts in punctuation. e.g. (test.. "split or  ~meat
	private static final String RX_IS_ALPHA_NUM_ONLY 		= "^[\\p{N}\\p{L}\\-]+$";										//Alphanumeric and - only
	/**
	 * One or two digits, then one or two groups of "-" or ":" with 1 to 4 digits: "10:45",
	 * "12-08-99".
	 */
	private static final String RX_DATE_TIME 				= "^[0-9]{1,2}([-:][0-9]{1,4}){1,2}$"; 							// e.g. 10:45 (time) or 12-08(date) or 12-08-99
	/**
	 * Must start with a digit after an optional "R": matches "R100", "1.1", "1(2)", "10%" and
	 * "10°".
	 */
	private static final String RX_VALID_NUMBER 			= "^(R)?[0-9]+([\\.,(][0-9]+)*([%°)])?$";	//Enumeration (1.1 1.2) or numbers with brackets (1), currencies R, percentages: 10% or degrees: 10°
	private static final String RX_VALID_BRACKET_EXPRESSION = "^.+(\\([0-9a-z]+\\))+$";										//Bracketed digits such as ab(1) or a(1)
	private static final String RX_INITIALS 				= "^([\\p{Lu}]\\.)+$";											//A. or U.S.A.

	private static final String RX_SPLIT_SPACE 				= "\\s+";														//Split on any kind of space or sequence of spaces
	/**
	 * Zero-width lookaround splits keep each punctuation character as its own piece: "a,b" gives
	 * "a", ",", "b". Hyphens, apostrophes and control characters do not split.
	 */
	private static final String RX_SPLIT_PUNCT 				= "(?<=[^\\p{L}\\p{C}\\p{N}\\-'])|(?=[^\\p{L}\\p{C}\\p{N}\\-'])"; //Split on punctuation

	private static final String RX_URL 						= "^[\\w]+:\\/\\/[\\w._\\/-]+$"; 								//Check for well formed URLs
	private static final String RX_PART_URL 				= "^.+\\.(com|za|gov)$"; 										//Check for well formed URLs (part)
	private static final String RX_EMAIL 					= "^[\\w._-]+@[\\w._-]+[^.]$"; 									//Check for well formed email addresses

	/**
	 * Splits the string into sentences and tokenises each sentence
	 *
	 * @param stringToProcess
	 * @param params
	 * @return
	 */
	@Override 
	public JSONArray processString(String stringToProcess, CoreTechParameters params) throws IOException
	{
		// OutOfMemoryError is rethrown as the declared IOException so callers can handle it
		// through the method's signature.
		try
		{	
			//Set up return array
			JSONArray toReturn = new JSONArray();

			//Return immediately if null or whitespace
			if(Utils.isStringNullOrWhitespace(stringToProcess)) 
			{
				// Null or blank input yields one sentence holding one empty token, [[""]], not an
				// empty array.
				JSONArray sentenceTokens = new JSONArray();
				sentenceTokens.put("");	
				return toReturn.put(sentenceTokens);
			}

			//Check if parameters are valid and the language is supported by the Tokeniser
			if(params == null ||
					params.getLanguage() == Language.NONE||
					!isAvailableForLanguage(params.getLanguage()))
			{
				throw new IOException("The parameters are null or name a language that the tokeniser does not support.");
			}

			if(sentenceSeparator == null)
			{
				//Load Sentence Separator if not loaded
				sentenceSeparator = SentenceSeparator.getSentenceSeparator(params.getLanguage());
			}
			
			// Each sentence is tokenised on its own; the output has one inner array per sentence,
			// in order.
			JSONArray sentences = sentenceSeparator.processString(stringToProcess, params);
			//Tokenise each sentence
			for(Object sentence : sentences) 
			{
				//Process each token and then populate sentenceTokens array
				ArrayList<String> tokens = new ArrayList<String>();
				tokens.addAll(processTokenisation(sentence.toString(), params));

				//put tokenised sentences in json array
				JSONArray sentenceTokens = new JSONArray();
				for(String t: tokens)
					sentenceTokens.put(t);

				toReturn.put(sentenceTokens);
			}

			//Return results
			return toReturn;
		}
		catch(OutOfMemoryError e)
		{
			throw new IOException(e);
		}
	}

	/**
	 * Tokenises a paragraph and returns it as a tokenised folia paragraph.
	 * 
	 * @param paragraphToProcess
	 * @param params
	 */
	@Override 
	public P processFoliaParagraph(P paragraphToProcess, CoreTechParameters params) throws IOException
	{
		//Pre-process the paragraph to required format
		JSONArray result = processString(paragraphToProcess.toString(), params);

		//Convert the result to a folia paragraph
		return convertToFoliaParagraph(result, paragraphToProcess);
	}

	/**
	 * Accepts entries that are token arrays or space-separated strings. A blank or NEW_LINE token
	 * closes the current sentence, so one entry can yield several sentences; word ids restart at 1
	 * in each.
	 */
	@Override
	public P convertToFoliaParagraph(JSONArray result, P originalParagraph)
	{	
		P para = new P();

		// Carried across sentences so each token is searched for after the end of the previous
		// one, mapping repeated tokens to successive occurrences.
		int searchOffset = 0;
		String originalString = originalParagraph.toString();

		for(int i = 0; i < result.length(); i++)
		{
			S sent = new S();
			JSONArray sentenceTokens = new JSONArray();

			//Handle output for both cases: getTokenisation() and processTokenisation();
			if(result.get(i) instanceof JSONArray)
				sentenceTokens = result.getJSONArray(i);
			else
				sentenceTokens.putAll(result.getString(i).split(" "));

			int word_id = 1;

			for(int j = 0; j < sentenceTokens.length(); j++)
			{
				String stringElement = sentenceTokens.get(j).toString(); 				

				//Add words to folia sentence
				if(!Utils.isStringNullOrWhitespace(stringElement) && !stringElement.equals(Utils.NEW_LINE))
				{
					W word = new W();
					word.setText(stringElement);	

					//Set offset
					if(!Utils.isStringNullOrWhitespace(originalString))
						searchOffset = originalString.indexOf(stringElement, searchOffset);
					else
						searchOffset = sent.getLength();

					word.setOffset(searchOffset);

					//Set the word id
					word.setid(word_id);
					word_id++;					

					sent.getW().add(word);		

					//Increments the offset
					searchOffset += stringElement.length();
				}
				else
				{
					//Add a new sentence
					if(!sent.getW().isEmpty())
					{
						para.getSentences().add(sent);
						// Moves the search past one character at every sentence break.
						searchOffset++;
					}

					//Reset for next sentences
					sent = new S();
					word_id = 1;	
				}
			}

			//Add the last sentence to the paragraph if it has elements
			if(!sent.getW().isEmpty())
				para.getSentences().add(sent);
		}	

		//Mark the paragraph as tokenised
		para.setTokenised(true);
		return para;
	}

	@Override 
	public ArrayList<Language> getAvailableLanguages()
	{
		//Set up return ArrayList
		return availableLanguages();
	}

	@Override 
	public String getStandardName()
	{
		return TECHNOLOGY_NAME;
	}

	@Override 
	public String getShortName()
	{
		return CoreTechnology.TOK.getAbbreviation();
	}

	/**
	 * Processes the supplied variant, see if it matches the Tokeniser list of possible alternative names 
	 */
	@Override 
	public boolean isVariantName(String variant)
	{
		// Locale.ENGLISH keeps case mapping independent of the default locale; a null variant
		// throws NullPointerException.
		String value = variant.trim().toLowerCase(Locale.ENGLISH);
		switch(value)
		{
		case "1":
		case "tok":
		case "tokeniser": return true;
		default : return false;
		}
	}
	
	@Override
	public void setFinishedProcessing(boolean value) 
	{
		// Passes the flag on to the sentence separator as well.
		if(sentenceSeparator != null)
			sentenceSeparator.setFinishedProcessing(value);
		
		finishedProcessing = value;
	}

	//###########################################################################################
	//   STATIC HELPERS
	//###########################################################################################
	public static CoreTech getTokeniser(Language lang)
	{
		// Returns the instance already loaded by the manager for this language.
		CoreTechParameters tempParams = new CoreTechParameters(TECHNOLOGY_NAME, lang);
		return CoreTechManager.getLoadedCoreTechForLang(tempParams);
	}

	//###########################################################################################
	//   HELPER METHODS
	//###########################################################################################

	/**
	 * Returns the Available languages 
	 * @return
	 */
	private ArrayList<Language> availableLanguages() 
	{
		ArrayList<Language> lang = new ArrayList<>();

		lang.add(Language.AF);
		lang.add(Language.NR);
		lang.add(Language.NSO);
		lang.add(Language.SS);
		lang.add(Language.ST);
		lang.add(Language.TN);
		lang.add(Language.TS);
		lang.add(Language.VE);
		lang.add(Language.XH);
		lang.add(Language.ZU);	

		return lang;
	}
	
	private Collection<? extends String> processTokenisation(String tokenString, CoreTechParameters params)
	{
		Collection<String> tokens = new ArrayList<>();

		//Split by space
		String[] splitTokens = params.regexManager.splitRegex(RX_SPLIT_SPACE, tokenString);

		//Perform tokenisation on all isolated tokens via recursion
		tokens.addAll(tokenise(splitTokens, params));

		return tokens;
	}

	private Collection<? extends String> tokenise(String[] tokenCandidates, CoreTechParameters params) 
	{
		ArrayList<String> tokens = new ArrayList<>();

		for(String currTok : tokenCandidates)
		{	
			// Blank pieces left by splitting are dropped here.
			if(!Utils.isStringNullOrWhitespace(currTok))	
			{	
				//A single character is kept as is.
				if(currTok.length() == 1)
					tokens.add(currTok);
				//Numerical/Alphanumeric/hyphenated words 
				else if(params.regexManager.matchRegex(RX_IS_ALPHA_NUM_ONLY, currTok).find() 
						|| params.regexManager.matchRegex(RX_VALID_NUMBER, currTok).find() 
						|| params.getLanguage().getIsAbbreviation(currTok)
						|| params.regexManager.matchRegex(RX_INITIALS, currTok).find()

						//Special cases for Afrikaans: 'n, 't, 's
						|| params.regexManager.matchRegex(RX_ENCLITICS, currTok).find()
						//Check for well formed URLs
						|| params.regexManager.matchRegex(RX_URL, currTok).find()
						//Check for well formed email addresses
						|| params.regexManager.matchRegex(RX_EMAIL, currTok).find()
						//Check for time and dates
						|| params.regexManager.matchRegex(RX_DATE_TIME, currTok).find()
						//Check for constructs such as (s) e.g. propellant(s)
						|| params.regexManager.matchRegex(RX_PLURALS, currTok).find() 
						//Check for hyphenated words 
						|| params.regexManager.matchRegex(RX_HYPENATED, currTok).find() 
						//Check for well formed URLs  
						|| params.regexManager.matchRegex(RX_PART_URL, currTok).find()
						//Check for well formed valid brackets
						|| params.regexManager.matchRegex(RX_VALID_BRACKET_EXPRESSION, currTok).find())

					tokens.add(currTok);					
					
				else
				{
					try
					{
						//Ellipsis
						Matcher m = params.regexManager.matchRegex(RX_ELLIPS, currTok);

						// Ellipsis is tried before the start/end punctuation rules so a run of
						// dots stays one token: "wait...what" gives "wait", "...", "what".
						if(m.matches())
						{
							String[] temp = {m.group(1)};
							tokens.addAll(tokenise(temp, params)); 
							tokens.add(m.group(2));
							String[] temp2 = {m.group(3)};
							tokens.addAll(tokenise(temp2, params));
						}
						else
						{
							//Starts with punctuation
							m = params.regexManager.matchRegex(RX_START_PUNCT, currTok);

							// Leading punctuation is peeled before trailing punctuation: "(test)"
							// gives "(" and "test)", which then gives "test" and ")".
							if(m.matches())
							{ 
								String[] temp = {m.group(1), m.group(2)};
								tokens.addAll(tokenise(temp, params));
							}
							else
							{
								//Ends with punctuation
								m = params.regexManager.matchRegex(RX_ENDS_PUNCT, currTok);

								if(m.matches())
								{ 
									String[] temp = {m.group(1), m.group(2)}; 
									tokens.addAll(tokenise(temp, params));
								}
								//Otherwise break up by punctuation, or leave the token as it was
								else
								{
									String[] groups = params.regexManager.splitRegex(RX_SPLIT_PUNCT, currTok);
									// Recurse only when the split really broke the token;
									// recursing on an unchanged single piece would never end.
									if(groups.length > 1)
										tokens.addAll(tokenise(groups, params));
									else
										tokens.add(currTok);
								}

							}
						}
					}
					catch(Exception e)
					{
						System.out.append(currTok);
					}

				}
			}
		}

		return tokens;
	}


}
