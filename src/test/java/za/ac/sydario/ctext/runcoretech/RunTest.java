/*
 * Runs the tokeniser and sentence separator through Run.main on a fixed text and compares the
 * output files line by line. It also covers FoLiA output, a folder mirrored into an output folder,
 * and the stderr messages for bad arguments. Each test gets a fresh temporary folder and its own
 * input file.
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
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import za.ac.sydario.ctext.io.schema.FoLiA;
import za.ac.sydario.ctext.io.schema.W;
import za.ac.sydario.ctext.utils.Utils;

/** The tokeniser and the sentence separator run from the command line. */
class RunTest {

    /**
     * Abbreviations ending in a full stop must neither split nor end a sentence, the URL must stay
     * one token, and the "\n\n" must survive as an empty output line.
     */
    private static final String TEXT = "Dr. Smit lees https://www.example.co.za/nuus (vandag). Die kat slaap!\n\nMnr. Botha lag.\n";

    @TempDir
    File dir;
    File in;

    @BeforeEach
    void input() throws IOException {
        in = write(new File(dir, "in.txt"), TEXT);
    }

    @Test
    void tokenisesALinePerInputLine() throws IOException {
        File out = new File(dir, "out.txt");
        run("-i", in.getPath(), "-o", out.getPath(), "-l", "af", "-t", "TOK");
        // One output line per input line, the empty one included, with tokens joined by single
        // spaces. The parentheses and final marks are split off, while the URL and the
        // abbreviations stay whole.
        assertEquals(List.of("Dr. Smit lees https://www.example.co.za/nuus ( vandag ) . Die kat slaap !", "", "Mnr. Botha lag ."),
                read(out).lines().collect(Collectors.toList()));

        run("-i", in.getPath(), "-o", out.getPath(), "-l", "af", "-t", "1", "-pl");
        // A numeric -t value with -pl is expected to list one token per line.
        assertEquals(List.of("Dr.", "Smit", "lees"), read(out).lines().limit(3).collect(Collectors.toList()));
    }

    @Test
    void separatesSentencesButNotAtAnAbbreviation() throws IOException {
        File out = new File(dir, "out.txt");
        run("-i", in.getPath(), "-o", out.getPath(), "-l", "af", "-t", "SENT");
        // The first input line holds two sentences, which are split only after the parenthesis and
        // full stop, not after the abbreviation.
        assertEquals(List.of("Dr. Smit lees https://www.example.co.za/nuus (vandag).", "Die kat slaap!", "", "Mnr. Botha lag."),
                read(out).lines().collect(Collectors.toList()));
    }

    @Test
    void writesFolia() {
        File out = new File(dir, "out");
        // The output is named without an extension, and -x yields out.xml beside it; the
        // technology is given by its full name.
        run("-i", in.getPath(), "-o", out.getPath(), "-l", "af", "-t", "Tokeniser", "-x");
        FoLiA folia = Utils.readFolia(new File(dir, "out.xml"));
        List<String> words = folia.getText().get(0).getDiv().get(0).getAllWords().stream().map(W::getText).collect(Collectors.toList());
        assertEquals(List.of("Dr.", "Smit", "lees"), words.subList(0, 3));
        // The last three words come from the third input line, so all paragraphs land in the first
        // div.
        assertEquals(List.of("Botha", "lag", "."), words.subList(words.size() - 3, words.size()));
    }

    @Test
    void mirrorsADirectory() throws IOException {
        File docs = new File(dir, "docs");
        docs.mkdir();
        write(new File(docs, "a.txt"), "Een, twee.");
        write(new File(docs, "b.txt"), "Drie!");
        File out = new File(dir, "out");
        out.mkdir();
        String err = run("-i", docs.getPath(), "-o", out.getPath(), "-l", "af", "-t", "TOK");
        // A folder given as input is recreated by name inside the existing output folder, one
        // output file per input file.
        assertEquals("Een , twee .", read(new File(out, "docs/a.txt")).trim());
        assertEquals("Drie !", read(new File(out, "docs/b.txt")).trim());
        // The folder name is added only once.
        assertFalse(new File(out, "docs/docs").exists());
        assertFalse(err.contains("Couldn't process file"), err);
    }

    @Test
    void reportsMistakes() {
        String out = new File(dir, "out.txt").getPath();
        String err = run("-i", in.getPath(), "-o", out, "-l", "xx", "-t", "TOK");
        assertTrue(err.contains("Language not specified or incorrectly specified"), err);
        err = run("-i", in.getPath(), "-o", out, "-l", "af", "-t", "FOO");
        assertTrue(err.contains("No recognised core technology specified"), err);
        err = run("-i", new File(dir, "missing.txt").getPath(), "-o", out, "-l", "af", "-t", "TOK");
        assertTrue(err.contains("The input file does not exist"), err);
        err = run("-i", in.getPath(), "-o", out, "-l", "af");
        assertTrue(err.contains("Missing required option: t"), err);
        // None of the four failed runs creates the output file.
        assertFalse(new File(out).exists());
    }
}
