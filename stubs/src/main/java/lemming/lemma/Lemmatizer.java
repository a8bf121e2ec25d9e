// Stand-in for Lemming's lemming.lemma.Lemmatizer, which no package registry serves. It lemmatises
// from a plain-text model, loaded through marmot.util.FileUtils, whose lines after the
// "Lemmatizer" header are:
//     word<TAB>tag<TAB>lemma
// A word is looked up with its tag, then without it (the lemma listed first for the word), each
// as written and then in lower case; an unknown word keeps its lower-cased form.
package lemming.lemma;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Lemmatizer {

    private final Map<String, String> byWordAndTag = new HashMap<>();
    private final Map<String, String> byWord = new HashMap<>();

    /**
     * @param rows The model's lines, each "word<TAB>tag<TAB>lemma"
     */
    public static Lemmatizer load(List<String> rows) {
        Lemmatizer lemmatizer = new Lemmatizer();
        for (String row : rows) {
            String[] columns = row.split("\\t");
            String word = columns[0].trim();
            String lemma = columns[2].trim();
            lemmatizer.byWordAndTag.putIfAbsent(word + "\t" + columns[1].trim(), lemma);
            lemmatizer.byWord.putIfAbsent(word, lemma);
        }
        return lemmatizer;
    }

    public String lemmatize(LemmaInstance instance) {
        String form = instance.getForm();
        String lower = form.toLowerCase(Locale.ROOT);
        for (String word : new String[] {form, lower}) {
            String lemma = byWordAndTag.get(word + "\t" + instance.getTag());
            if (lemma != null) {
                return lemma;
            }
        }
        return byWord.getOrDefault(form, byWord.getOrDefault(lower, lower));
    }
}
