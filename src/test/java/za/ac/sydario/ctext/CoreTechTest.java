/*
 * Tests how the registry resolves names, numbers and spacing, that it keeps one instance per
 * technology and language, and the JSON shapes a stream gets when processed by line, whole or
 * after cancellation. A stream whose lines were counted first must still be processed in full.
 */
package za.ac.sydario.ctext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import za.ac.sydario.ctext.utils.Language;

/** The registry's names and instances, and the shapes of the generic processing. */
class CoreTechTest {

    @Test
    void resolvesNamesByTheirAliases() {
        // The name is trimmed, so " 8 " resolves to the eighth registered module.
        assertEquals("Universal part of speech", CoreTechManager.getStandardCoreTechName(" 8 "));
        assertEquals("Part of speech", CoreTechManager.getStandardCoreTechName("POS"));
        assertEquals("Named entity recogniser", CoreTechManager.getStandardCoreTechName("5"));
        assertEquals("Lemmatiser", CoreTechManager.getStandardCoreTechName("9"));
        // Nine modules are registered, so "10" matches none of them.
        assertNull(CoreTechManager.getStandardCoreTechName("10"));
        assertNull(CoreTechManager.getStandardCoreTechName(null));
        // "chunker" is not one of the phrase chunker's aliases.
        assertNull(CoreTechManager.getCoreTechFromName("chunker"));
    }

    @Test
    void keepsOneInstancePerTechAndLanguage() {
        CoreTech af = CoreTechManager.getLoadedCoreTechForLang(new CoreTechParameters("tok", Language.AF));
        // Both aliases must give the same registry key, which is built from getCoreTechReference.
        // The same instance comes back only if that reference is the same for "tok" and
        // "Tokeniser".
        assertSame(af, CoreTechManager.getLoadedCoreTechForLang(new CoreTechParameters("Tokeniser", Language.AF)));
        assertNotSame(af, CoreTechManager.getLoadedCoreTechForLang(new CoreTechParameters("tok", Language.ZU)));
    }

    private static JSONObject process(String text, boolean byLine, boolean cancelled) throws IOException {
        CoreTechParameters params = new CoreTechParameters("sent", Language.AF,
                new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), byLine);
        // Cancelling before processing makes the by-line loop stop before the first line.
        if (cancelled)
            params.setCancelled();
        return CoreTechManager.getLoadedCoreTechForLang(params).processWithParamData(params);
    }

    @Test
    void processesAStreamByLineOrWhole() throws IOException {
        String text = "Die kat sit. Hy lag.\nDrie honde.";
        // By line, each line gets its own array of sentences.
        assertEquals("{\"Sentence Separator\":[[\"Die kat sit.\",\"Hy lag.\"],[\"Drie honde.\"]]}", process(text, true, false).toString());
        // Processed whole, the result is nested twice under the standard name: once as the
        // stream's key and once by processStream itself.
        assertEquals("{\"Sentence Separator\":{\"Sentence Separator\":[\"Die kat sit.\",\"Hy lag.\",\"Drie honde.\"]}}", process(text, false, false).toString());
        // A cancelled run still puts the key in the result, but with an empty array of lines.
        assertEquals("{\"Sentence Separator\":[]}", process(text, true, true).toString());

        // counting the lines first leaves a stream without mark support whole for the processing
        CoreTechParameters counted = new CoreTechParameters("sent", Language.AF,
                new BufferedInputStream(new ByteArrayInputStream("Die kat sit.\nDrie honde.\n".getBytes(StandardCharsets.UTF_8))), true);
        // The trailing newline does not count as a line, so the maximum is 2.
        counted.initTotalItemsToProcess();
        assertEquals(2, counted.getProgressMaximum());
        assertEquals("{\"Sentence Separator\":[[\"Die kat sit.\"],[\"Drie honde.\"]]}",
                CoreTechManager.getLoadedCoreTechForLang(counted).processWithParamData(counted).toString());
    }
}
