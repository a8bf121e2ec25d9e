// Stand-in for Lemming's lemming.lemma.LemmaInstance, which no package registry serves: the word
// form to lemmatise and, when the tag is to be used, its part-of-speech tag.
package lemming.lemma;

import marmot.morph.Word;

public class LemmaInstance {

    private final String form;
    private final String tag;

    private LemmaInstance(String form, String tag) {
        this.form = form;
        this.tag = tag;
    }

    /**
     * @param word The word to lemmatise
     * @param usePos Whether the word's tag is used
     * @param useMorph Whether the word's morphology is used; the stand-in's words have none
     */
    public static LemmaInstance getInstance(Word word, boolean usePos, boolean useMorph) {
        return new LemmaInstance(word.getWordForm(), usePos ? word.getPosTag() : null);
    }

    String getForm() {
        return form;
    }

    String getTag() {
        return tag;
    }
}
