// Stand-in for CRF++'s Java binding org.chasen.crfpp.Tagger, which no package registry serves. It
// reads the model named by "-m <file>" in its arguments; the other arguments are ignored. The
// model is plain text; blank lines and lines starting with '#' are skipped:
//     LABELS <label> <label> ...
//     <column> <value> <label> <weight>
// A weight line adds its weight to the label's score for a token whose feature column (counted
// from 0, separated by whitespace) holds the value. Each token gets the label with the highest
// summed score; a token that no weight line matches gets the first label.
package org.chasen.crfpp;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tagger {

    private final List<String> labels = new ArrayList<>();
    private final Map<String, Map<String, Double>> weights = new HashMap<>();
    private final List<String> tokens = new ArrayList<>();
    private final List<String> results = new ArrayList<>();

    public Tagger(String arguments) {
        String[] args = arguments.trim().split("\\s+");
        String model = null;
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("-m")) {
                model = args[i + 1];
            }
        }
        if (model == null) {
            throw new IllegalArgumentException("No model given: " + arguments);
        }
        try {
            for (String line : Files.readAllLines(Paths.get(model), StandardCharsets.UTF_8)) {
                String[] cols = line.trim().split("\\s+");
                if (line.isBlank() || cols[0].startsWith("#")) {
                    continue;
                }
                if (cols[0].equals("LABELS")) {
                    labels.addAll(List.of(cols).subList(1, cols.length));
                } else {
                    weights.computeIfAbsent(cols[0] + " " + cols[1], k -> new HashMap<>())
                            .merge(cols[2], Double.parseDouble(cols[3]), Double::sum);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (labels.isEmpty()) {
            throw new IllegalArgumentException("The model lists no labels: " + model);
        }
    }

    public boolean add(String line) {
        tokens.add(line);
        return true;
    }

    /**
     * Each token is scored on its own, with no label transitions or feature templates as in a
     * CRF++ model.
     */
    public boolean parse() {
        results.clear();
        for (String token : tokens) {
            Map<String, Double> scores = new HashMap<>();
            String[] cols = token.trim().split("\\s+");
            for (int c = 0; c < cols.length; c++) {
                weights.getOrDefault(c + " " + cols[c], Map.of()).forEach((label, w) -> scores.merge(label, w, Double::sum));
            }
            String best = labels.get(0);
            for (Map.Entry<String, Double> e : scores.entrySet()) {
                if (e.getValue() > scores.getOrDefault(best, 0.0)) {
                    best = e.getKey();
                }
            }
            results.add(best);
        }
        return true;
    }

    public int size() {
        return tokens.size();
    }

    public String y2(int i) {
        return results.get(i);
    }

    public void clear() {
        tokens.clear();
        results.clear();
    }
}
