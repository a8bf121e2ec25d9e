/*
 * Abstract base for the nodes of the document tree, holding a parent link, a changed flag and
 * cached paragraph and word lists. Subclasses expose their structure through getChildren, and the
 * base walks it for sizes, parent links, tokenisation, change flags and aggregation. initFamily
 * must run once the tree is built or unmarshalled, because the parent links are null until then.
 */
package za.ac.sydario.ctext.io.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlTransient;

/**
 * The base of all schema/element classes to provide the basic
 * methods/information to manage each entry.
 *
 */
public abstract class Schema {

    @XmlTransient
    private Schema parent;
    private List<P> paragraphList;
    private List<W> wordList;
    @XmlTransient
    protected boolean changed = false;

    public Schema() {
    }

    public Schema getParent() {
        return parent;
    }

    public boolean hasBeenTokenised() {
        if (getChildren() == null || getChildren().isEmpty()) {
            return false;
        }
        // A node counts as tokenised if any child is; a node with no children reports false unless
        // it overrides this.
        return this.getChildren().stream().anyMatch(child -> child.hasBeenTokenised());
    }

    public int getSize() {
        int size = 0;
        for (Schema child : getChildren()) {
            size += child.getSize();
        }
        return size;
    }

    @XmlTransient
    public Project getParentProject() {
        // Climbs to the root, so the result is the outermost node when that is a Project, even for
        // nested projects, and null otherwise.
        if (parent == null) {
            if (this instanceof Project) {
                return (Project) this;
            }
            return null;
        }
        return parent.getParentProject();
    }

    @XmlTransient
    protected void setParent(Schema parent) {
        this.parent = parent;
    }

    public void initFamily() {
        getChildren().stream().map(child -> {
            child.setParent(this);
            return child;
        }).forEachOrdered(child -> child.initFamily());
    }

    @XmlTransient
    public List<Schema> getChildren() {
        return new ArrayList<Schema>(0);
    }

    public void change(boolean change) {
        changed = change;
        for (Schema child : getChildren()) {
            child.change(change);
        }
        // Only a true value drops the caches, so they rebuild on the next call; clearing the flag
        // keeps them.
        if (change) {
            paragraphList = null;
            wordList = null;
        }
    }

    @XmlTransient
    public List<P> getAllParagraphs() {
        if (paragraphList == null) {
            paragraphList = new ArrayList<>();
            for (Schema child : getChildren()) {
                paragraphList.addAll(child.getAllParagraphs());
            }
        }
        // Also fills the word cache, although the returned list holds only the paragraphs.
        getAllWords();
        return paragraphList;
    }

    @XmlTransient
    public List<S> getAllSentences() {
        List<S> allSentences = new ArrayList<>();
        if (paragraphList == null) {
            getAllParagraphs();
        }
        for (Schema child : getChildren()) {
            allSentences.addAll(child.getAllSentences());
        }
        return allSentences;
    }

    @XmlTransient
    public List<W> getAllWords() {
        if (wordList == null) {
            wordList = new ArrayList<>();
            for (Schema child : getChildren()) {
                wordList.addAll(child.getAllWords());
            }
        }
        return wordList;
    }

}
