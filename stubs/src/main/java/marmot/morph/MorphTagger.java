// Stand-in for MarMoT's marmot.morph.MorphTagger, which no package registry serves. It tags from a
// plain-text model, loaded through marmot.util.FileUtils, whose lines after the "MorphTagger"
// header are:
//     word<TAB>tag
// It counts the tags seen for each word and for each ending of a word. A known word (as written,
// or in lower case) gets its most frequent tag; an unknown word the most frequent tag of its
// longest known ending; a word with no known ending the most frequent tag of the model.
package marmot.morph;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MorphTagger {

    private final Map<String, Map<String, Integer>> wordTags = new HashMap<>();
    private final Map<String, Map<String, Integer>> endingTags = new HashMap<>();
    private final Map<String, Integer> allTags = new HashMap<>();

    /**
     * @param rows The model's lines, each "word<TAB>tag"
     */
    public static MorphTagger load(List<String> rows) {
        MorphTagger tagger = new MorphTagger();
        for (String row : rows) {
            String[] columns = row.split("\t");
            tagger.learn(columns[0].trim(), columns[1].trim());
        }
        return tagger;
    }

    private void learn(String word, String tag) {
        String lower = word.toLowerCase(Locale.ROOT);
        count(wordTags, word, tag);
        count(wordTags, lower, tag);
        for (int i = 1; i < lower.length(); i++) {
            count(endingTags, lower.substring(i), tag);
        }
        allTags.merge(tag, 1, Integer::sum);
    }

    /**
     * @return One row per word: the word form, then its tag
     */
    public List<List<String>> tagWithLemma(Sentence sentence) {
        List<List<String>> rows = new ArrayList<>();
        for (Word word : sentence.getWords()) {
            rows.add(List.of(word.getWordForm(), tag(word.getWordForm())));
        }
        return rows;
    }

    /**
     * Each word is tagged alone from counts, where MarMoT's tagger decodes the whole sentence with
     * a trained model.
     */
    private String tag(String form) {
        String lower = form.toLowerCase(Locale.ROOT);
        Map<String, Integer> tags = wordTags.get(form);
        if (tags == null) {
            tags = wordTags.get(lower);
        }
        for (int i = 1; tags == null && i < lower.length(); i++) {
            tags = endingTags.get(lower.substring(i));
        }
        return mostFrequent(tags == null ? allTags : tags);
    }

    private static void count(Map<String, Map<String, Integer>> counts, String key, String tag) {
        counts.computeIfAbsent(key, k -> new HashMap<>()).merge(tag, 1, Integer::sum);
    }

    private static String mostFrequent(Map<String, Integer> tags) {
        String best = null;
        for (Map.Entry<String, Integer> e : tags.entrySet()) {
            if (best == null || e.getValue() > tags.get(best)
                    || (e.getValue().equals(tags.get(best)) && e.getKey().compareTo(best) < 0)) {
                best = e.getKey();
            }
        }
        return best;
    }
}
