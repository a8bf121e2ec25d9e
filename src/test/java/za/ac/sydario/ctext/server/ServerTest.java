/*
 * Starts the HTTP server on a fixed port once for the class, beside the local resource server, and
 * sends it requests whose parameters travel in the query string. It checks model downloads and
 * listings, update listings against installed_versions.json, text and server-side file processing
 * into JSON, and the 400 answers to bad requests. The models folder is emptied before each test,
 * so every listing starts empty.
 */
package za.ac.sydario.ctext.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import za.ac.sydario.ctext.TestSupport;
import za.ac.sydario.ctext.utils.Utils;

/** The server's jobs, asked as a client asks them. */
class ServerTest {

    /**
     * Must be free and differ from the resource server's port.
     */
    private static final int PORT = 18766;

    @TempDir
    File dir;

    @BeforeAll
    static void start() throws IOException {
        TestSupport.startResourceServer();
        // The tests run only after main returns, so the server has to keep serving in the
        // background; it is never stopped here.
        Server.main(new String[] {"-p", String.valueOf(PORT)});
    }

    @BeforeEach
    void emptyModels() throws IOException {
        TestSupport.clearModels();
    }

    /** Sends the request; the answer is the status code, a space, then the body. */
    private static String request(String method, String... params) throws IOException {
        String query = Stream.of(params).map(p -> {
            // Splitting on the first '=' only keeps values that contain '=' whole. A parameter
            // with no '=' makes kv[1] throw.
            String[] kv = p.split("=", 2);
            // Only values are encoded; URLEncoder turns spaces into '+' and a newline into %0A.
            return kv[0] + "=" + URLEncoder.encode(kv[1], StandardCharsets.UTF_8);
        }).collect(Collectors.joining("&"));
        // Parameters go in the query string even for POST; no body is sent.
        HttpURLConnection c = (HttpURLConnection) URI.create("http://127.0.0.1:" + PORT + "/?" + query).toURL().openConnection();
        c.setRequestMethod(method);
        // For 400 and above HttpURLConnection.getInputStream throws, so the body is read from the
        // error stream.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return c.getResponseCode() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String post(String... params) throws IOException {
        String answer = request("POST", params);
        assertTrue(answer.startsWith("200 "), answer);
        // Strips the "200 " prefix, which is four characters.
        return answer.substring(4);
    }

    @Test
    void downloadsModelsAndListsThem() throws IOException {
        assertEquals(0, new JSONObject(post("available=1")).getJSONArray("POS").length());
        // A download answers with an empty body.
        assertEquals("", post("download=1", "core=pos", "lang=af"));
        assertEquals("[\"AF\"]", new JSONObject(post("available=1")).getJSONArray("POS").toString());

        // With no lang, the download fetches every language the resource server offers for that
        // job: AF, EN and ZU.
        post("core=lid", "download=1");
        assertEquals("[\"AF\",\"EN\",\"ZU\"]", new JSONObject(post("available=1")).getJSONArray("LID").toString());
    }

    @Test
    void listsUpdates() throws IOException {
        post("download=1", "core=pos", "lang=af");
        assertEquals("[]", post("updates=1"));
        // Recording an older version than the server lists makes the next query report 1.1 as an
        // update for POS AF.
        TestSupport.write(new File(Utils.getResourcePath(), "installed_versions.json"), "{\"AF.marmot\":\"1.0\"}");
        assertEquals("[{\"POS\":{\"AF\":\"1.1\"}}]", post("updates=1"));
    }

    @Test
    void processesText() throws IOException {
        JSONObject doc = new JSONArray(post("core=tok", "lang=af", "text=Die kat sit.\nHy lag!")).getJSONObject(0);
        JSONArray paragraphs = doc.getJSONObject("doc").getJSONArray("p");
        // The "\n" in the text gives two paragraphs.
        assertEquals(2, paragraphs.length());
        JSONArray first = paragraphs.getJSONObject(0).getJSONObject("sent").getJSONArray("tokens");
        // Joins the first paragraph's token texts with spaces to give "Die kat sit .".
        assertEquals("Die kat sit .", Stream.iterate(0, i -> i < first.length(), i -> i + 1)
                .map(i -> first.getJSONObject(i).getString("text")).collect(Collectors.joining(" ")));

        String ner = post("core=ner", "lang=af", "text=Smit werk by Sasol.");
        assertTrue(ner.contains("\"ner\":\"B-PER\"") && ner.contains("\"ner\":\"B-ORG\""), ner);

        post("core=lid", "download=1");
        String lines = "text=Die honde blaf vir die man by die hek.\nThe dogs are barking at the man.\nDie plonk vir die skwartel.";
        // One inner array per input line.
        assertEquals("[[\"Afrikaans\"],[\"English\"],[\"Afrikaans\"]]", post("core=lid", lines));
        // At confidence 0.5 the third line drops to Unsure.
        assertEquals("[[\"Afrikaans\"],[\"English\"],[\"Unsure\"]]", post("core=lid", "confidence=0.5", lines));
    }

    @Test
    void processesAFileOnTheServer() throws IOException {
        // Written under the working folder's target folder, so it lies below the folder the server
        // was started in.
        File f = TestSupport.write(new File("target", "f.txt"), "Een twee.\nDrie!\n");
        // Keyed by file name: one array per line, holding its sentences, each an array of tokens.
        assertEquals("[{\"f.txt\":[[[\"Een\",\"twee\",\".\"]],[[\"Drie\",\"!\"]]]}]", post("core=tok", "lang=af", "file=" + f.getPath()));
        // only below the folder that the server was started in
        File outside = TestSupport.write(new File(dir, "g.txt"), "Een.");
        // The temporary folder lies outside the working folder, so the request is refused.
        String answer = request("POST", "core=tok", "lang=af", "file=" + outside.getPath());
        assertTrue(answer.startsWith("400 Server error") && answer.contains("not below the server's folder"), answer);
    }

    @Test
    void answersBadRequests() throws IOException {
        // A GET is answered with 200 and an empty body, while the same query sent as POST returns
        // the model listing.
        assertEquals("200 ", request("GET", "available=1"));
        assertTrue(request("POST", "core=foo", "lang=af", "text=x").startsWith("400 Server error"));
        // Leaving out lang surfaces as an IllegalArgumentException in the 400 body.
        assertTrue(request("POST", "core=tok", "text=x").startsWith("400 Server error: java.lang.IllegalArgumentException"));
        assertTrue(request("POST", "core=ocr", "lang=af", "text=x").contains("OCR only supports file processing"));
        // A language the job has no support for is refused with a message.
        assertTrue(request("POST", "core=tok", "lang=en", "text=Hello world").contains("does not support"));
    }
}
