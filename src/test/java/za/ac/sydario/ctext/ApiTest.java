/*
 * Tests the entry points that other programs call, run against a resource server that is started
 * once, with the models cleared before each test. The tests cover running a job in a worker thread
 * with progress and a failure path, tokenising FoLiA in place and writing it as XML, identifying
 * languages per paragraph or per text, and reloading language models after a broken one. They also
 * check the download manager's support checks, progress and update list. Instances come from the
 * registry, which is shared by every test in the run.
 */
package za.ac.sydario.ctext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import za.ac.sydario.ctext.io.schema.Div;
import za.ac.sydario.ctext.io.schema.FoLiA;
import za.ac.sydario.ctext.io.schema.P;
import za.ac.sydario.ctext.io.schema.Schema;
import za.ac.sydario.ctext.io.schema.Text;
import za.ac.sydario.ctext.io.schema.W;
import za.ac.sydario.ctext.modules.LID;
import za.ac.sydario.ctext.server.CoreTechDownloadManager;
import za.ac.sydario.ctext.utils.CoreTechnology;
import za.ac.sydario.ctext.utils.Language;
import za.ac.sydario.ctext.utils.Utils;

/** The public classes that other programs call. */
class ApiTest {

    /**
     * JUnit gives each test a fresh temporary directory here.
     */
    @TempDir
    File dir;

    @BeforeAll
    static void server() throws IOException {
        TestSupport.startResourceServer();
    }

    @BeforeEach
    void emptyModels() throws IOException {
        TestSupport.clearModels();
    }

    /**
     * Each line becomes one paragraph of a single Div inside one Text. initFamily is called only
     * after the tree is complete.
     */
    private static FoLiA folia(String... lines) {
        Div div = new Div();
        for (String line : lines)
            div.getP().add(Utils.textLineToParagraph(line));
        Text text = new Text();
        text.getDiv().add(div);
        FoLiA folia = new FoLiA();
        folia.getText().add(text);
        folia.initFamily();
        return folia;
    }

    private static Div div(FoLiA folia) {
        return folia.getText().get(0).getDiv().get(0);
    }

    @Test
    void runsInAWorkerThreadWithProgress() throws Exception {
        // Two lines give two entries when processing by line, with the trailing newline adding
        // none.
        File f = TestSupport.write(new File(dir, "f.txt"), "Een twee.\nDrie!\n");
        CoreTechParameters params = new CoreTechParameters("tok", Language.AF, f, true);
        // Sets the progress maximum from the input, so the two updateProgress calls, one per line,
        // reach 2 of 2, which is 100.
        params.initTotalItemsToProcess();
        CoreTechThread job = new CoreTechThread(CoreTechManager.getLoadedCoreTechForLang(params), params);
        Thread t = new Thread(job);
        t.start();
        t.join();
        // The file's result sits under its name and holds one array per line, each with one array
        // of tokens per sentence.
        assertEquals("{\"f.txt\":[[[\"Een\",\"twee\",\".\"]],[[\"Drie\",\"!\"]]]}", job.getProcessingResult().toString());
        assertTrue(params.getCompleted());
        assertEquals(100, params.getProgress());
        assertNull(params.getException());

        // a tagger without a model for the language fails in the thread
        CoreTechParameters failing = new CoreTechParameters("pos", Language.ZU, f, true);
        CoreTechThread failed = new CoreTechThread(CoreTechManager.getLoadedCoreTechForLang(failing), failing);
        // run() is called on the current thread, so the assertions need no join.
        failed.run();
        assertNull(failed.getProcessingResult());
        assertNotNull(failing.getException());
        // Setting the exception also marks the parameters as cancelled.
        assertTrue(failing.getCancelled());
    }

    @Test
    void processesFoliaInPlaceAndWritesIt() throws IOException {
        FoLiA folia = folia("Die kat sit.", "Hy lag!");
        // The true argument selects processing by line, here applied to the Div's paragraphs.
        CoreTechParameters params = new CoreTechParameters("tok", Language.AF, true, List.<Schema>of(folia));
        params.initTotalItemsToProcess();
        CoreTechManager.getLoadedCoreTechForLang(params).processWithParamData(params);
        // processSchemas updates progress once per paragraph, so two paragraphs give a raw value
        // of 2.
        assertEquals(2, params.getRawProgressValue());
        // The tokenised paragraph replaced the original in the Div's own list.
        assertTrue(div(folia).getP().get(0).getTokenised());

        File xml = new File(dir, "doc.xml");
        Utils.writeFolia(folia, xml);
        List<String> words = div(Utils.readFolia(xml)).getAllWords().stream().map(W::getText).collect(Collectors.toList());
        // The tokens survive writing the document to XML and reading it back.
        assertEquals(List.of("Die", "kat", "sit", ".", "Hy", "lag", "!"), words);
    }

    @Test
    void identifiesTheLanguageOfFolia() throws IOException {
        new CoreTechDownloadManager().download(Language.NONE, CoreTechnology.LID);
        LID lid = (LID) CoreTechManager.getLoadedCoreTechForLang(new CoreTechParameters("lid", Language.NONE));
        lid.setMinimumConfidence(0); // the instance is shared with the other tests

        FoLiA byLine = folia("Die honde blaf vir die man by die hek.", "The dogs are barking at the man.");
        // By line, each paragraph receives its own language.
        lid.processWithParamData(new CoreTechParameters("lid", Language.NONE, true, List.<Schema>of(byLine)));
        assertEquals(List.of(Language.AF, Language.EN), div(byLine).getP().stream().map(P::getLID).collect(Collectors.toList()));

        FoLiA whole = folia("Die honde blaf vir die man by die hek.", "Die kat sit op die mat.");
        // Processed whole, a single language is set on the Text instead of on its paragraphs.
        lid.processWithParamData(new CoreTechParameters("lid", Language.NONE, false, List.<Schema>of(whole)));
        assertEquals(Language.AF, whole.getText().get(0).getlidLanguage());
    }

    @Test
    void loadsEveryLanguageModelAgainAfterOneFailed() throws IOException {
        new CoreTechDownloadManager().download(Language.NONE, CoreTechnology.LID);
        // Replaces one language's model file with content that cannot be parsed.
        TestSupport.write(new File(Utils.getResourcePath(), "lid/zu-6.dat"), "broken\nab\n");
        LID lid = new LID();
        CoreTechParameters params = new CoreTechParameters("lid", Language.NONE);
        assertThrows(IOException.class, () -> lid.processString("Izinja zikhonkotha indoda esangweni.", params));
        // not answered from the models of af and en alone
        assertThrows(IOException.class, () -> lid.processString("Izinja zikhonkotha indoda esangweni.", params));
    }

    @Test
    void downloadsThroughTheManager() throws IOException {
        CoreTechDownloadManager manager = new CoreTechDownloadManager();
        assertTrue(manager.isTechnologyLanguageCombinationSupported(Language.AF, CoreTechnology.POS));
        assertFalse(manager.isTechnologyLanguageCombinationSupported(Language.ZU, CoreTechnology.POS));
        // Before any download, the progress reports "None".
        assertEquals("None", manager.getDownloadingFileProgress().getFirst());

        assertTrue(manager.download(Language.AF, CoreTechnology.UPOS));
        assertEquals("AF.marmot", manager.getDownloadingFileProgress().getFirst());
        // After a download, the progress names the last file and reports 100.0 percent.
        assertEquals(100.0, manager.getDownloadingFileProgress().getSecond());
        assertTrue(new File(Utils.getResourcePath(), "upos/AF.marmot").exists());
        assertFalse(manager.download(Language.ZU, CoreTechnology.POS));

        // With nothing recorded as installed, no updates are reported.
        assertEquals("[]", manager.checkForUpdates().toString());
        TestSupport.write(new File(Utils.getResourcePath(), "installed_versions.json"), "{\"AF.marmot\":\"1.0\"}");
        // A recorded version 1.0 for the file leads to an update entry for 1.1 under the
        // technology and language.
        assertEquals("[{\"UPOS\":{\"AF\":\"1.1\"}}]", new CoreTechDownloadManager().checkForUpdates().toString());
        // Checking for updates leaves the recorded versions file unchanged.
        assertEquals(new JSONObject("{\"AF.marmot\":\"1.0\"}").toString(), TestSupport.read(new File(Utils.getResourcePath(), "installed_versions.json")));
    }
}
