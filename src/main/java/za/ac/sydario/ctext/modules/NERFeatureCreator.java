/*
 * Turns a POS-tagged word into one space-separated feature line for named-entity tagging: text,
 * POS value, prefix, reversed suffix, a 0/1 flag per regex of the language and five dictionary
 * flags. The first createFeatures call runs initAllFeatures, which fills the four regex lists and
 * the trim lengths from template files and then builds NAMES_MAP from five name lists. This static
 * state is shared by every caller. getAllFeatsAvailable only checks that those files exist and
 * loads nothing.
 */
package za.ac.sydario.ctext.modules;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import za.ac.sydario.ctext.io.schema.W;
import za.ac.sydario.ctext.utils.Language;
import za.ac.sydario.ctext.utils.RegexManager;
import za.ac.sydario.ctext.utils.Utils;

public class NERFeatureCreator {

    private static final int MAX_DICTS = 5;

    /**
     * Bit positions in each NAMES_MAP BitSet, one per name list; the flags are printed in this
     * order, so index 0 is the first dictionary column.
     */
    private static final int PERS_INDEX = 0;
    private static final int ORG_INDEX = 1;
    private static final int LOC_INDEX = 2;
    private static final int MISC_INDEX = 3;
    private static final int ALL_INDEX = 4;

    /**
     * Template line prefixes: %s(0, and %e(0, are followed by a single digit giving the prefix and
     * suffix lengths, and %r by a regular expression.
     */
    private static final String START = "%s(0,";
    private static final String END = "%e(0,";
    private static final String RX = "%r";

    /**
     * Returns an empty string for a null word; otherwise appends text, POS value, prefix, reversed
     * suffix, one flag per regex of the language, then MAX_DICTS dictionary flags. With both trims
     * at 3, "Thabo" starts "Thabo <pos> Tha oba". word.getPos() is read unconditionally, so the
     * word must carry a POS tag.
     */
    public static String createFeatures(W word, Language lang) {
        if (word == null)
            return "";

        if (NAMES_MAP == null)
            initAllFeatures();

        String wordString = word.getText();

        StringBuilder strBuilder = new StringBuilder(wordString);
        strBuilder.append(" ");
        
        strBuilder.append(word.getPos().getValue());

        // Index of the last character: len > TRIM_START means more than TRIM_START + 1 characters,
        // so "Cape" (len 3, trim 3) is written whole rather than cut.
        int len = wordString.length() - 1;

        if (TRIM_START > 0) {
            strBuilder.append(" ");
            if (len > TRIM_START)
                strBuilder.append(wordString.subSequence(0, TRIM_START));
            else
                strBuilder.append(wordString);
        }

        if (TRIM_END > 0) {
            // Characters are taken from the end backwards, so "Thabo" gives "oba"; a short word is
            // written fully reversed, "Cape" giving "epaC".
            if (len > TRIM_END) {
                strBuilder.append(" ");
                for (int i = 0; i < TRIM_END; ++i)
                    strBuilder.append(wordString.charAt(len - i));
            } else {
                strBuilder.append(" ");
                for (int i = 0; i <= len; ++i)
                    strBuilder.append(wordString.charAt(len - i));
            }
        }

        ArrayList<String> patterns;
        switch(lang) {
            case ZU:
                patterns = ZU_REGEX;
                break;
            case XH:
                patterns = XH_REGEX;
                break;
            case SS:
                patterns = SS_REGEX;
                break;
            default:
                patterns = GENERAL_REGEX;
                break;
        }

        for (String patt : patterns) {
            strBuilder.append(" ");
            // Each pattern adds one fixed column, so the column count depends only on how many %r
            // lines the template held.
            if (REGEX_MANAGER.matchRegex(patt, wordString).matches())
                strBuilder.append(1);
            else
                strBuilder.append(0);
        }

        // Words absent from every list get an empty set, so all MAX_DICTS flags print as 0.
        BitSet bitVal = NAMES_MAP.getOrDefault(wordString, null);
        if (bitVal == null)
            bitVal = new BitSet(MAX_DICTS);

        for (int i = 0; i < MAX_DICTS; ++i) {
            strBuilder.append(" ");
            strBuilder.append(bitVal.get(i) ? 1 : 0);
        }

        return strBuilder.toString();
    }

    /**
     * False for NONE; otherwise true only when the five name lists, the general template and, for
     * ZU, XH or SS, that language's template all exist under the ner resource folder. Other
     * languages need just the six shared files.
     */
    public static boolean getAllFeatsAvailable(Language lang) {
        if (lang == Language.NONE)
            return false;

        String model_path = Paths.get(Utils.getResourcePath(),
                "ner").toString();

        List<String> files = new ArrayList<>(Arrays.asList(
                PERS_NAMES, ORG_NAMES, LOC_NAMES, MISC_NAMES,
                ALL_NAMES, OTHER_CHAR_FEATS));
        switch (lang) {
            case ZU:
                files.add(ZU_CHAR_FEATS);
                break;
            case XH:
                files.add(XH_CHAR_FEATS);
                break;
            case SS:
                files.add(SS_CHAR_FEATS);
                break;
            default:
                break;
        }

        for (String file_name : files) {
            if (!Paths.get(model_path, file_name).toFile().exists())
                return false;
        }

        return true;
    }

    private static final ArrayList<String> ZU_REGEX =
            new ArrayList<>(16);
    private static final ArrayList<String> SS_REGEX =
            new ArrayList<>(16);
    private static final ArrayList<String> XH_REGEX =
            new ArrayList<>(16);
    private static final ArrayList<String> GENERAL_REGEX =
            new ArrayList<>(16);

    /**
     * Defaults used when no template supplies a positive value; shared by all languages, so the
     * last template read that sets one decides it.
     */
    private static int TRIM_START = 3;
    private static int TRIM_END = 3;

    private static final String ZU_CHAR_FEATS =
            "Features.Template.CharFeats.ZU.txt";
    private static final String XH_CHAR_FEATS =
            "Features.Template.CharFeats.XH.txt";
    private static final String SS_CHAR_FEATS =
            "Features.Template.CharFeats.SS.txt";
    private static final String OTHER_CHAR_FEATS =
            "NER.CharFeatures.txt";

    private static final String PERS_NAMES = "PERS.txt";
    private static final String ORG_NAMES = "ORG.txt";
    private static final String LOC_NAMES = "LOC.txt";
    private static final String MISC_NAMES = "MISC.txt";
    private static final String ALL_NAMES = "ALL.txt";

    private static final RegexManager REGEX_MANAGER = new RegexManager();

    private static Map<String, BitSet> NAMES_MAP = null;

    /**
     * Reads one name per line and toggles bitIndex for that exact line text in NAMES_MAP. Because
     * flip toggles, a line listed twice in the same file ends with the bit clear. A missing or
     * unreadable file is ignored, leaving that bit unset for every word.
     */
    private static void setTrieBitValue(String resourceStreamName,
                                        int bitIndex) {

        try (InputStream resourceStream = new FileInputStream(resourceStreamName);
             BufferedReader reader = new BufferedReader(new InputStreamReader(
                     resourceStream, "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                BitSet value = NAMES_MAP.getOrDefault(line, null);
                if (value == null) {
                    value = new BitSet(MAX_DICTS);
                    value.flip(bitIndex);
                    NAMES_MAP.put(line, value);
                } else {
                    value.flip(bitIndex);
                }
            }
        } catch (IOException ignored) {
        }
    }

    private static void initCharFeatures(String resourceStreamName,
                                         ArrayList<String> patternSet) {
        try (InputStream resourceStream = new FileInputStream(resourceStreamName);
             BufferedReader reader = new BufferedReader(new InputStreamReader(
                     resourceStream, "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (Utils.isStringNullOrWhitespace(line)) {
                    continue;
                }

                // Only one digit after the prefix is parsed, so "%s(0,4)" sets 4 and a 0 keeps the
                // current value; a non-digit there throws NumberFormatException, which is not
                // caught.
                if (line.startsWith(START)) {
                    int val = Integer.parseInt(line.substring(START.length(),
                            START.length() + 1));
                    if (val > 0)
                        TRIM_START = val;
                } else if (line.startsWith(END)) {
                    int val = Integer.parseInt(line.substring(END.length(),
                            END.length() + 1));
                    if (val > 0)
                        TRIM_END = val;
                } else if (line.startsWith(RX)) {
                    String pattern = line.substring(RX.length());
                    patternSet.add(pattern);
                }
            }
        } catch (IOException ignored) {
        }
    }

    private static void initAllFeatures() {
        String model_path = Paths.get(Utils.getResourcePath(),
                "ner").toString();

        // Templates are read in this order and all write the same TRIM_START and TRIM_END, so the
        // general template, read last, overrides the language ones whenever it sets them.
        initCharFeatures(Paths.get(model_path, ZU_CHAR_FEATS).toString(),
                ZU_REGEX);
        initCharFeatures(Paths.get(model_path, XH_CHAR_FEATS).toString(),
                XH_REGEX);
        initCharFeatures(Paths.get(model_path, SS_CHAR_FEATS).toString(),
                SS_REGEX);
        initCharFeatures(Paths.get(model_path, OTHER_CHAR_FEATS).toString(),
                GENERAL_REGEX);

        NAMES_MAP = new HashMap<>();

        setTrieBitValue(Paths.get(model_path, PERS_NAMES).toString(), PERS_INDEX);
        setTrieBitValue(Paths.get(model_path, ORG_NAMES).toString(), ORG_INDEX);
        setTrieBitValue(Paths.get(model_path, LOC_NAMES).toString(), LOC_INDEX);
        setTrieBitValue(Paths.get(model_path, MISC_NAMES).toString(), MISC_INDEX);
        setTrieBitValue(Paths.get(model_path, ALL_NAMES).toString(), ALL_INDEX);
    }
}
