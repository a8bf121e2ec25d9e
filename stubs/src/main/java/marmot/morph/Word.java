// Stand-in for MarMoT's marmot.morph.Word, which no package registry serves: a word form and its
// part-of-speech tag, as the PoS tagger and the lemmatiser hand them over.
package marmot.morph;

public class Word {

    private final String form;
    private final String tag;

    public Word(String form) {
        this(form, null);
    }

    public Word(String form, String tag) {
        this.form = form;
        this.tag = tag;
    }

    public String getWordForm() {
        return form;
    }

    public String getPosTag() {
        return tag;
    }
}
