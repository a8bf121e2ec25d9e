/*
 * Runs the command-line program on small text files whose jobs need models, fetched from the local
 * resource server that TestSupport serves, and checks the output file, stderr and the
 * installed_versions.json record. The server starts once for the class. startResourceServer
 * returns at once if a server is already up, so other test classes in the same JVM share it.
 * Before every test the models folder is deleted, so each run has to download what its job and
 * that job's prerequisites need, and each test sees only its own downloads.
 */
package za.ac.sydario.ctext.runcoretech;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static za.ac.sydario.ctext.TestSupport.read;
import static za.ac.sydario.ctext.TestSupport.run;
import static za.ac.sydario.ctext.TestSupport.write;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import za.ac.sydario.ctext.TestSupport;
import za.ac.sydario.ctext.io.schema.W;
import za.ac.sydario.ctext.utils.Utils;

/** The jobs that fetch their models from the stand-in resource server, run from the command line. */
class ModelJobsTest {

    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so input and output files
     * never carry over between tests.
     */
    @TempDir
    File dir;
    File in;
    File out;

    @BeforeAll
    static void server() throws IOException {
        TestSupport.startResourceServer();
    }

    @BeforeEach
    void emptyModels() throws IOException {
        // Also empties OVERRIDES, so a replaced server answer set by one test cannot reach the
        // next.
        TestSupport.clearModels();
        in = write(new File(dir, "in.txt"), "Die kat sit op die mat.\nHy het gister boeke gelees!\n");
        out = new File(dir, "out.txt");
    }

    private static JSONObject installed() throws IOException {
        // Files.readString throws if the record file does not exist, so this helper is only called
        // after a run that fetched something.
        String versions = read(new File(Utils.getResourcePath(), "installed_versions.json"));
        // JSONObject rejects an empty string, so an empty record is read as an empty object
        // instead.
        return versions.isEmpty() ? new JSONObject() : new JSONObject(versions);
    }

    private List<String> lines() throws IOException {
        // String.lines drops only a final empty line, so "a\n\n" gives ["a", ""], which is how the
        // named-entity output ends in an empty element.
        return read(out).lines().collect(Collectors.toList());
    }

    @Test
    void tagsPartsOfSpeechWithAFetchedModel() throws IOException {
        run("-i", in.getPath(), "-o", out.getPath(), "-l", "af", "-t", "POS");
        // The version recorded for the fetched model is whatever the resource server lists, here
        // 1.1.
        assertEquals("1.1", installed().getString("AF.marmot"));
        // Without -pl each input line stays one output line, made of space-separated word-TAB-tag
        // pairs.
        assertEquals("Die\tLB kat\tN sit\tV op\tVZ die\tLB mat\tN .\tLE", lines().get(0));

        run("-i", in.getPath(), "-o", out.getPath(), "-l", "af", "-t", "8", "-pl");
        // The second run uses a numeric -t value with -pl and expects one word and its tag per
        // line, with a different tag set from the first run.
        assertEquals(List.of("Die\tDET", "kat\tNOUN", "sit\tVERB"), lines().subList(0, 3));
    }

    @Test
    void lemmatisesWithItsPosPrerequisite() throws IOException {
        run("-i", in.getPath(), "-o", out.getPath(), "-l", "af", "-t", "LEMMA", "-pl");
        // One lemmatising run records both the tagging model and the lemma model, since tagging is
        // its prerequisite.
        assertTrue(installed().has("AF.marmot") && installed().has("AF.srl"));
        // known forms, then an unknown word in lower case
        assertTrue(lines().containsAll(List.of("boeke\tboek", "gelees\tlees", "het\thê")), lines().toString());
        // Replaces the whole input; the shown Lemmatizer returns the lower-cased form when neither
        // of its maps holds the word, so the expected lemma is "skape".
        write(in, "Skape");
        run("-i", in.getPath(), "-o", out.getPath(), "-l", "af", "-t", "LEMMA");
        assertEquals("Skape\tskape", read(out).trim());
    }

    @Test
    void identifiesLanguages() throws IOException {
        // Four lines in Afrikaans, English and isiZulu. The fourth is expected to pass at the
        // default threshold but fall below 0.5.
        write(in, "Die honde blaf vir die man by die hek.\nThe dogs are barking at the man by the gate.\n"
                + "Izinja zikhonkotha indoda esangweni.\nDie plonk vir die skwartel.\n");
        run("-i", in.getPath(), "-o", out.getPath(), "-l", "af", "-t", "LID", "-pl");
        assertEquals(List.of("Die honde blaf vir die man by die hek.\tAfrikaans", "The dogs are barking at the man by the gate.\tEnglish",
                "Izinja zikhonkotha indoda esangweni.\tisiZulu", "Die plonk vir die skwartel.\tAfrikaans"), lines());

        run("-i", in.getPath(), "-o", out.getPath(), "-l", "af", "-t", "LID", "-pl", "-c", "0.5");
        assertEquals("Die honde blaf vir die man by die hek.\tAfrikaans", lines().get(0));
        // At 0.5 the first line keeps its language while the fourth drops to Unsure.
        assertEquals("Die plonk vir die skwartel.\tUnsure", lines().get(3));

        // out of range: the message, then the default of 0
        String err = run("-i", in.getPath(), "-o", out.getPath(), "-l", "af", "-t", "LID", "-pl", "-c", "7");
        assertTrue(err.contains("Invalid confidence level"), err);
        // The run still writes its output, replacing the 0.5 run's Unsure with Afrikaans.
        assertEquals("Die plonk vir die skwartel.\tAfrikaans", lines().get(3));

        write(in, "Die kat sit op die mat en kyk na die voëls.");
        run("-i", in.getPath(), "-o", out.getPath(), "-l", "af", "-t", "LID");
        // Without -pl a single file gives one line of its name and language, with no trailing
        // newline, since the whole file is compared.
        assertEquals("in.txt\tAfrikaans", read(out));

        // a folder into one file: a line for each file
        File docs = new File(dir, "docs");
        docs.mkdir();
        write(new File(docs, "a.txt"), "Die honde blaf vir die man by die hek.");
        write(new File(docs, "b.txt"), "The dogs are barking at the man by the gate.");
        run("-i", docs.getPath(), "-o", out.getPath(), "-l", "af", "-t", "LID");
        // Compared as sets because the order in which a folder's files are listed is not fixed.
        assertEquals(Set.of("a.txt\tAfrikaans", "b.txt\tEnglish"), Set.copyOf(lines()));
    }

    @Test
    void saysWhenALanguageHasNoModels() {
        String err = run("-i", in.getPath(), "-o", out.getPath(), "-l", "zu", "-t", "POS");
        assertTrue(err.contains("Required models for Language and technology not available."), err);
        // The run stops before creating any output file.
        assertFalse(out.exists());
    }

    @Test
    void stopsAtAFileWithAWrongChecksum() throws IOException {
        // The key is the request path without its leading slash, as the handler strips it. The
        // replaced bytes fail the checksum of the first prerequisite a lemmatising run fetches.
        TestSupport.OVERRIDES.put("resources/pos/AF.marmot", "MorphTagger\nkat\tN\n".getBytes());
        String err = run("-i", in.getPath(), "-o", out.getPath(), "-l", "af", "-t", "LEMMA");
        assertTrue(err.contains("The file did not download successfully: AF.marmot"), err);
        assertFalse(installed().has("AF.marmot"));
        // The failure stops the run before the lemma model is fetched or recorded.
        assertFalse(installed().has("AF.srl"));
        // The partial download must be removed when its checksum fails.
        assertFalse(new File(Utils.getResourcePath(), "pos/AF.marmot.part").exists());
    }

    @Test
    void chunksPhrases() throws IOException {
        write(in, "Die groot kat sit op die mat.");
        run("-i", in.getPath(), "-o", out.getPath(), "-l", "af", "-t", "PC", "-pl");
        assertEquals(List.of("Die\tB-NP", "groot\tI-NP", "kat\tI-NP", "sit\tB-VP", "op\tB-PP"), lines().subList(0, 5));
        // Chunking also fetches the tagging model.
        assertTrue(installed().has("AF.marmot"));
    }

    @Test
    void recognisesNamedEntities() throws IOException {
        write(in, "Smit werk by Sasol in Pretoria saam met Thandi.");
        run("-i", in.getPath(), "-o", out.getPath(), "-l", "af", "-t", "NER", "-pl");
        // One word and label per line, then an empty element from a blank line at the end.
        assertEquals(List.of("Smit\tB-PER", "werk\tO", "by\tO", "Sasol\tB-ORG", "in\tO", "Pretoria\tB-LOC", "saam\tO", "met\tO", "Thandi\tO", ".\tO", ""),
                lines());
        assertTrue(installed().has("PERS.txt") && installed().has("AF.marmot"));

        // No -x is given, yet the file named with .xml is read back as FoLiA.
        run("-i", in.getPath(), "-o", new File(dir, "out.xml").getPath(), "-l", "af", "-t", "5");
        List<W> words = Utils.readFolia(new File(dir, "out.xml")).getText().get(0).getDiv().get(0).getAllWords();
        // In FoLiA each word carries both its entity label and a part-of-speech value.
        assertEquals("B-PER", words.get(0).getNer().getValue());
        assertEquals("NP", words.get(0).getPos().getValue());
    }
}
