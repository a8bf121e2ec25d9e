/*
 * Models a paragraph: a list of sentences plus a language tag and a tokenised flag. Equality and
 * hashing depend on the language and on the sentences treated as a multiset. They ignore the
 * tokenised flag and the order of the sentences.
 */
package za.ac.sydario.ctext.io.schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.collections4.CollectionUtils;

import za.ac.sydario.ctext.utils.Language;

/**
 * <p>
 * Java class for anonymous complex type.
 *
 * <pre>
 * &lt;complexType&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="&lt;http://www.w3.org/2001/XMLSchema&gt;anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element ref="{}sent" maxOccurs="unbounded"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"sent", "lid", "tokenised"})
@XmlRootElement(name = "para")
public class P {

    protected List<S> sent;
    // Defaults to NONE rather than null.
    protected Language lid = Language.NONE;
    protected boolean tokenised = false;

    public List<S> getSentences() {
        if (sent == null) {
            sent = new ArrayList<>();
        }
        return this.sent;
    }

    public Language getLID() {
        return lid;
    }

    public void setLID(Language value) {
        this.lid = value;
    }

    public boolean getTokenised() {
        return tokenised;
    }

    public void setTokenised(boolean value) {
        this.tokenised = value;
    }

    @Override
    public String toString() {
        if (getSentences().isEmpty()) {
            return "";
        }
        StringBuilder build = new StringBuilder();
        getSentences().forEach((sentence) -> {
            build.append(sentence.toString());
            // Sentences are joined with one space each; trim removes the trailing space.
            build.append(" ");
        });
        return build.toString().trim();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o != null && (o instanceof P)) {
            P para = (P) o;
            // isEqualCollection counts each element, so [a, b, a] matches [a, a, b] but not [a,
            // b].
            return this.lid == para.lid && CollectionUtils.isEqualCollection(this.getSentences(), para.getSentences());
        }
        return false;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Summing the sentence hashes makes the hash independent of order, as equals requires;
        // with no sentences and a lid hash of h the result is 41 * 287 + h = 11767 + h.
        hash = 41 * hash + getSentences().stream().mapToInt(Objects::hashCode).sum();
        hash = 41 * hash + Objects.hashCode(this.lid);
        return hash;
    }
}
