package za.ac.sydario.ctext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

import za.ac.sydario.ctext.io.schema.W;
import za.ac.sydario.ctext.utils.Language;
import za.ac.sydario.ctext.utils.NormaliseText;
import za.ac.sydario.ctext.utils.Utils;

/** The rules that the tokeniser, the sentence separator, normalisation, validation and progress follow. */
class RulesTest {

    private static String process(String tech, Language lang, String text) throws IOException {
        CoreTechParameters params = new CoreTechParameters(tech, lang);
        return CoreTechManager.getLoadedCoreTechForLang(params).processString(text, params).toString();
    }

    @Test
    void tokenisesKeepingWholeWhatBelongsTogether() throws IOException {
        assertEquals("[[\"Hy\",\"betaal\",\"R100\",\"vir\",\"10%\",\"en\",\"3,5\",\"kg\",\"op\",\"12-08-99\",\"om\",\"(\",\"10:45\",\")\",\"in\",\"1.1\",\".\"]]",
                process("tok", Language.AF, "Hy betaal R100 vir 10% en 3,5 kg op 12-08-99 om (10:45) in 1.1."));
        assertEquals("[[\"Skryf\",\"aan\",\"jan@voorbeeld.org\",\".\"],[\"Besoek\",\"example.com\",\"nou\",\".\"]]",
                process("tok", Language.AF, "Skryf aan jan@voorbeeld.org. Besoek example.com nou."));
        assertEquals("[[\"J.R.\",\"Tolkien\",\"se\",\"boek(e)\",\"het\",\"'n\",\"paar\",\"ab(1)\",\"Suid-Afrika's\",\".\"]]",
                process("tok", Language.AF, "J.R. Tolkien se boek(e) het ’n paar ab(1) Suid-Afrika's."));
        assertEquals("[[\"Wag\",\"...\",\"wat\",\"?\"],[\"Hy\",\"(\",\"baie\",\")\",\"lag\",\",\",\"en\",\"\\\"\",\"dans\",\"\\\"\",\"!\",\"a\",\",\",\"b\",\"/\",\"c\"]]",
                process("tok", Language.AF, "Wag...wat? Hy (baie) lag, en \"dans\"! a,b/c"));
    }

    @Test
    void endsSentencesOnlyWhereTheRulesAllow() throws IOException {
        assertEquals("[\"Ek, Dr. Smit en J.R. Tolkien skryf.\",\"Hy lees.\"]", process("sent", Language.AF, "Ek, Dr. Smit en J.R. Tolkien skryf. Hy lees."));
        assertEquals("[\"Hy sê. en toe gaan hy.\"]", process("sent", Language.AF, "Hy sê. en toe gaan hy."));
        assertEquals("[\"1. Die kat sit.\",\"Die hond lê.\"]", process("sent", Language.AF, "1. Die kat sit. Die hond lê."));
        assertEquals("[\"Hy sê \\\"Ja.\\\"\",\"Toe gaan hy.\",\"Die einde\"]", process("sent", Language.AF, "Hy sê “Ja.” Toe gaan hy. Die einde"));
        // only a conjunctive language lets a lower-case prefix start the next sentence
        assertEquals("[\"Ngiyabonga kakhulu.\",\"eThekwini lihle.\"]", process("sent", Language.ZU, "Ngiyabonga kakhulu. eThekwini lihle."));
        assertEquals("[\"Dankie baie. eThekwini is mooi.\"]", process("sent", Language.AF, "Dankie baie. eThekwini is mooi."));
    }

    @Test
    void normalisesSpacesQuotesAndDashes() {
        assertEquals("Hy sê \"Ja\" 'n - 'n kat...", NormaliseText.normaliseString("\u00A0 Hy\t\tsê \u201CJa\u201D \u2018n \u2013 \u0149 kat\u2026\u0007 \n "));
    }

    @Test
    void hashesEqualTokensAlike() {
        // the id does not count for equality, so not for the hash either
        W one = Utils.textLineToParagraph("kat").getSentences().get(0).getW().get(0);
        W two = Utils.textLineToParagraph("kat").getSentences().get(0).getW().get(0);
        two.setid(5);
        assertEquals(1, new HashSet<>(List.of(one, two)).size());
    }

    @Test
    void reportsEveryInvalidParameter() {
        String nl = Utils.NEW_LINE;
        String missing = "The required text or file for processing is not defined or incorrect";
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> new CoreTechParameters("foo", Language.NONE, (InputStream) null, true));
        assertEquals("Language not specified or incorrectly specified" + nl + "No recognised core technology specified" + nl + missing + nl, e.getMessage());
        File absent = new File("absent.txt");
        e = assertThrows(IllegalArgumentException.class, () -> new CoreTechParameters("tok", Language.AF, absent, true));
        assertEquals(missing + ": " + absent.getAbsolutePath() + nl, e.getMessage());
        e = assertThrows(IllegalArgumentException.class, () -> new CoreTechParameters("pos", Language.NONE));
        assertEquals("Language or core tech not valid", e.getMessage());

        // language identification needs no language
        new CoreTechParameters("lid", Language.NONE, new ByteArrayInputStream(new byte[0]), true);
        new CoreTechParameters("6", Language.NONE);
    }

    @Test
    void countsProgressAsAPercentage() {
        CoreTechParameters params = new CoreTechParameters("lid", Language.NONE);
        params.setProgressMaximum(4);
        params.updateProgress();
        assertEquals(25, params.getProgress());
        assertFalse(params.getCompleted());
        for (int i = 0; i < 3; i++)
            params.updateProgress();
        assertEquals(100, params.getProgress());
        assertTrue(params.getCompleted());
        params.setProgressMaximum(0);
        assertEquals(100, params.getProgressMaximum());

        // a perpetual job cycles in steps of 11 until it gets a maximum
        CoreTechParameters perpetual = new CoreTechParameters("lid", Language.NONE);
        perpetual.setProgressIsPerpetual(true);
        for (int i = 0; i < 8; i++)
            perpetual.getProgress();
        assertEquals(99, perpetual.getProgress());
        assertEquals(0, perpetual.getProgress());
        perpetual.setProgressMaximum(50);
        assertFalse(perpetual.getIsPerpetual());

        Exception failure = new IOException("disk");
        perpetual.setException(failure);
        assertSame(failure, perpetual.getException());
        assertTrue(perpetual.getCancelled());
    }
}
