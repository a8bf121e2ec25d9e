/*
 * Draws two lines of black serif text on a white image, copies the system's Afrikaans Tesseract
 * language data into the models folder as ocr/tessdata/af.traineddata, and runs the OCR job on the
 * image. It checks the recognised text, then checks that a plain-text input is refused with a
 * message written into the output file. The test fails if the system data file is absent, since
 * the copy throws.
 */
package za.ac.sydario.ctext.runcoretech;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static za.ac.sydario.ctext.TestSupport.read;
import static za.ac.sydario.ctext.TestSupport.run;
import static za.ac.sydario.ctext.TestSupport.write;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import za.ac.sydario.ctext.utils.Utils;

/** OCR of an image from the command line, with Debian's Afrikaans language data. */
class OcrTest {

    @TempDir
    File dir;

    @Test
    void recognisesTheTextOfAnImage() throws IOException {
        // Lets the image be drawn without a display. It has to be set before AWT is first used to
        // take effect.
        System.setProperty("java.awt.headless", "true");
        Path tessdata = Paths.get(Utils.getResourcePath(), "ocr", "tessdata");
        Files.createDirectories(tessdata);
        // REPLACE_EXISTING keeps a second run from failing with FileAlreadyExistsException when
        // the models folder already holds the copy.
        Files.copy(Paths.get("/usr/share/tesseract-ocr/5/tessdata/afr.traineddata"), tessdata.resolve("af.traineddata"),
                StandardCopyOption.REPLACE_EXISTING);

        // The image is 700 by 160 pixels. At 40 points with baselines at 60 and 120, the two
        // strings sit on separate lines that do not overlap.
        BufferedImage image = new BufferedImage(700, 160, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 700, 160);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SERIF, Font.PLAIN, 40));
        g.drawString("Die kat sit op die mat.", 30, 60);
        g.drawString("Hy lees elke dag.", 30, 120);
        File png = new File(dir, "teks.png");
        ImageIO.write(image, "png", png);

        File out = new File(dir, "out.txt");
        run("-i", png.getPath(), "-o", out.getPath(), "-l", "af", "-t", "OCR");
        // Exact equality: two lines and no trailing newline.
        assertEquals("Die kat sit op die mat.\nHy lees elke dag.", read(out));

        run("-i", write(new File(dir, "teks.txt"), "Die kat.").getPath(), "-o", out.getPath(), "-l", "af", "-t", "OCR");
        // The refusal message is written into the output file, not to stderr.
        assertEquals("OCR only supports *.jpg|png|pdf|bmp|tiff processing", read(out));
    }
}
