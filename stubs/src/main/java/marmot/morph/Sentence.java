// Stand-in for MarMoT's marmot.morph.Sentence, which no package registry serves: the words of one
// sentence in order.
package marmot.morph;

import java.util.ArrayList;
import java.util.List;

public class Sentence {

    private final List<Word> words;

    public Sentence(List<Word> words) {
        this.words = new ArrayList<>(words);
    }

    public List<Word> getWords() {
        return words;
    }
}
