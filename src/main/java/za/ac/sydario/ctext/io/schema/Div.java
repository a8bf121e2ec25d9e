/*
 * Models a division that holds an ordered list of paragraphs and an optional header attribute,
 * bound to the XML element doc. It keeps no Schema children, so it overrides the paragraph,
 * sentence and word queries and the size to read its own paragraph list directly. Parent nodes
 * that aggregate over their children end their walk here.
 */
package za.ac.sydario.ctext.io.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for anonymous complex type.
 *
 * <pre>
 * &lt;complexType&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="&lt;http://www.w3.org/2001/XMLSchema&gt;anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element ref="{}p" maxOccurs="unbounded"/&gt;
 *       &lt;/sequence&gt;
 *       &lt;attribute name="header" type="{http://www.w3.org/2001/XMLSchema}string" /&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"p"
})
@XmlRootElement(name = "doc")

public class Div extends Schema {

    // Stays null until getP or unmarshalling fills it; toString checks the field directly, so
    // printing never creates the list.
    protected List<P> p;
    @XmlAttribute(name = "header")
    protected String header;

    public List<P> getP() {
        if (p == null) {
            p = new ArrayList<P>();
        }
        return this.p;
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String value) {
        this.header = value;
        // Only the header setter raises the changed flag; edits made through the list returned by
        // getP do not.
        this.changed = true;
    }

    public boolean isChanged() {
        return this.changed;
    }

    @Override
    public String toString() {
        if (p == null || p.isEmpty()) {
            return "";
        }
        StringBuilder build = new StringBuilder();
        p.forEach((para) -> {
            build.append(para.toString());
            build.append(System.lineSeparator());
        });
        return build.toString().trim();
    }

    @Override
    public int getSize() {
        // The size is the paragraph count, which Project and the base class sum up the tree.
        return getP().size();
    }

    @Override
    @XmlTransient
    public List<P> getAllParagraphs() {
        return getP();
    }

    @Override
    public List<S> getAllSentences() {
        // Built afresh on every call rather than cached as in the base class, so it always
        // reflects the current paragraphs.
        ArrayList<S> sentences = new ArrayList<>();
        for (P paragraph : getP()) {
            sentences.addAll(paragraph.getSentences());
        }
        return sentences;
    }

    @Override
    @XmlTransient
    public List<W> getAllWords() {
        ArrayList<W> words = new ArrayList<>();
        for (S sentence : getAllSentences()) {
            words.addAll(sentence.getW());
        }
        return words;
    }

}
