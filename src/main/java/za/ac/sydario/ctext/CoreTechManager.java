package za.ac.sydario.ctext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import za.ac.sydario.ctext.modules.LID;
import za.ac.sydario.ctext.modules.Lemmatiser;
import za.ac.sydario.ctext.modules.NamedEntityRecogniser;
import za.ac.sydario.ctext.modules.OCR;
import za.ac.sydario.ctext.modules.PhraseChunker;
import za.ac.sydario.ctext.modules.PoSTagger;
import za.ac.sydario.ctext.modules.SentenceSeparator;
import za.ac.sydario.ctext.modules.Tokeniser;
import za.ac.sydario.ctext.modules.UPOS;
import za.ac.sydario.ctext.utils.Language;

/**
 * The registry of the core technology modules. It resolves the names of the modules and keeps one
 * loaded instance per core technology and language.
 */
public final class CoreTechManager
{
    /**
     * In the order of the modules' number aliases.
     */
    private static final List<Class<? extends CoreTech>> CORE_TECHS = List.of(
            Tokeniser.class,
            SentenceSeparator.class,
            PoSTagger.class,
            PhraseChunker.class,
            NamedEntityRecogniser.class,
            LID.class,
            OCR.class,
            UPOS.class,
            Lemmatiser.class);

    /**
     * Keyed by core tech reference and ISO2 language code joined with '/'. It is only read or
     * written inside the synchronized getLoadedCoreTechForLang.
     */
    private static final Map<String, CoreTech> LOADED_CORE_TECHS = new HashMap<>();

    private CoreTechManager()
    {
    }

    /**
     * @param name - Any name of a core technology
     * @return The standard name of the core technology, or null for an unknown name
     */
    public static String getStandardCoreTechName(String name)
    {
        CoreTech tech = getCoreTechFromName(name);
        return tech == null ? null : tech.getStandardName();
    }

    /**
     * @param name - Any name of a core technology
     * @return A new instance of the core technology, or null for an unknown name
     */
    public static CoreTech getCoreTechFromName(String name)
    {
        if(name == null)
            return null;

        for(Class<? extends CoreTech> c : CORE_TECHS)
        {
            // A fresh instance is made for every class tried, and the first class in list order
            // whose isVariantName accepts the name wins.
            CoreTech tech = newInstance(c);
            if(tech != null && tech.isVariantName(name))
                return tech;
        }
        return null;
    }

    /**
     * @param params - Parameters naming the core technology and the language
     * @return The instance loaded for the core technology and language, made on first request, or
     * null if it cannot be made
     */
    public static synchronized CoreTech getLoadedCoreTechForLang(CoreTechParameters params)
    {
        String name = params.getCoreTechReference();
        if(name == null)
            return null;

        // Each pair of tech and language gets one instance, which is reused for every later
        // request with the same pair.
        String key = name + "/" + params.getLanguage().getISO2();
        CoreTech tech = LOADED_CORE_TECHS.get(key);
        if(tech == null)
        {
            // Unknown names are not cached, so each request for them repeats the lookup.
            tech = getCoreTechFromName(name);
            if(tech != null)
                LOADED_CORE_TECHS.put(key, tech);
        }
        return tech;
    }

    /**
     * @return For each core technology, under its short name, the ISO2 codes of the languages it
     * has models for
     */
    public static JSONObject getAvailableCoreTechs()
    {
        JSONObject toReturn = new JSONObject();
        for(Class<? extends CoreTech> c : CORE_TECHS)
        {
            CoreTech tech = newInstance(c);
            if(tech == null)
                continue;

            JSONArray languages = new JSONArray();
            for(Language l : tech.getAvailableLanguages())
                languages.put(l.getISO2());
            // A class whose constructor fails is left out of the result.
            toReturn.put(tech.getShortName(), languages);
        }
        return toReturn;
    }

    private static CoreTech newInstance(Class<? extends CoreTech> c)
    {
        try
        {
            // This needs an accessible no-argument constructor. A missing one, or an exception
            // thrown inside it, surfaces as a ReflectiveOperationException and gives null.
            return c.getDeclaredConstructor().newInstance();
        }
        catch(ReflectiveOperationException e)
        {
            return null;
        }
    }
}
