// Stand-in for MarMoT's marmot.util.FileUtils, which no package registry serves. It reads a
// plain-text model whose first line names its kind: "MorphTagger" (see marmot.morph.MorphTagger)
// or "Lemmatizer" (see lemming.lemma.Lemmatizer). Every other line holds tab-separated columns;
// blank lines and lines starting with '#' are skipped.
package marmot.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import lemming.lemma.Lemmatizer;
import marmot.morph.MorphTagger;

public class FileUtils {

    /**
     * MarMoT's FileUtils loads a serialized object; this one parses text.
     */
    public static Object loadFromFile(File file) throws IOException {
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        String kind = lines.isEmpty() ? "" : lines.get(0).trim();
        List<String> rows = lines.subList(Math.min(1, lines.size()), lines.size()).stream()
                .filter(l -> !l.isBlank() && !l.startsWith("#")).toList();
        switch (kind) {
            case "MorphTagger":
                return MorphTagger.load(rows);
            case "Lemmatizer":
                return Lemmatizer.load(rows);
            default:
                throw new IOException("Unknown model kind in " + file + ": " + kind);
        }
    }
}
