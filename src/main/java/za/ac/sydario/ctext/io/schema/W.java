/*
 * Models a token: its id, text, character offsets and optional annotations for lemma, tags, named
 * entity, phrase chunk, universal tag and morphology. setText, setOffset and getLength keep the
 * end offset equal to the start offset plus the text length. Equality and hashing both use the
 * offsets, the text and the lemma, pos, ner, chunk and morph annotations, but not id or upos.
 */
package za.ac.sydario.ctext.io.schema;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang.StringUtils;

import za.ac.sydario.ctext.utils.Utils;

/**
 * <p>
 * Java class for anonymous complex type.
 *
 * <pre>
 * &lt;complexType&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="&lt;http://www.w3.org/2001/XMLSchema&gt;anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element ref="{}text"/&gt;
 *         &lt;element ref="{}lemma"/&gt;
 *         &lt;element ref="{}pos"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "id",
    "text",
    "start_char",
    "end_char",
    "lemma",
    "pos",
    "pc",
    "ner",
    "upos",
    "morph"
})
@XmlRootElement(name = "token")
public class W {

    @XmlElement(required = true)
    protected int id;
    @XmlElement(required = true)
    protected String text;
    @XmlElement(required = true)
    protected Lemma lemma;
    @XmlElement(required = true)
    protected Pos pos;
    @XmlElement(required = true)
    protected Ner ner;
    @XmlElement(required = true)
    protected PhraseChunk pc;
    @XmlElement(required = true)
    protected UPos upos;
    @XmlElement(required = true)
    protected Morph morph;
    // -1 means no offset; S.toString then separates this token by a single space instead of
    // padding to a position.
    @XmlElement(required = true)
    protected int start_char = -1;
    @XmlElement(required = true)
    protected int end_char = -1;

    public String getText() {
        return text;
    }

    public void setText(String value) {
        // Null becomes an empty string, so the length reads here and in setOffset do not fail.
        if (value == null) {
            text = "";
        } else {
            text = value;
        }
        // For a start of 4 and the text "dog" the end becomes 7; with the start still at -1 it
        // becomes 2.
        this.end_char = this.start_char + this.text.length();
    }

    public int getid() {
        return id;
    }

    public void setid(int value) {
        // Values below one are stored as 0, so setid(-5) and setid(0) both give 0.
        if (value < 1) {
            id = 0;
        } else {
            id = value;
        }
    }

    public Lemma getLemma() {
        return lemma;
    }

    public void setLemma(Lemma value) {
        this.lemma = value;
    }

    public Morph getMorph() {
        return morph;
    }

    public void setMorph(Morph value) {
        this.morph = value;
    }

    public Pos getPos() {
        return pos;
    }

    public void setPos(Pos value) {
        this.pos = value;
    }

    public Ner getNer() {
        return this.ner;
    }

    public void setNer(Ner value) {
        this.ner = value;
    }

    public PhraseChunk getPhraseChunk() {
        return this.pc;
    }

    public void setPhraseChunk(PhraseChunk value) {
        this.pc = value;
    }

    public UPos getUPos() {
        return this.upos;
    }

    public void setUPos(UPos value) {
        this.upos = value;
    }

    public int getOffset() {
        return start_char;
    }

    public void setOffset(int value) {
        start_char = value;
        // Reads text, so setText must run before the first call while text is still null.
        end_char = start_char + text.length();
    }

    public int getLength() {
        // Besides returning the length, this refreshes end_char as a side effect.
        end_char = start_char + text.length();
        return text.length();
    }

    @Override
    public String toString() {
        // Produces text, lemma and pos separated by Utils.DELIMITER, with the arguments picked by
        // index; a blank text or a missing annotation yields an empty field.
        return String.format("%2$s%1$s%3$s%1$s%4$s",
                Utils.DELIMITER,
                Utils.isStringNullOrWhitespace(text) ? "" : text,
                lemma == null ? "" : lemma.toString(),
                pos == null ? "" : pos.toString());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o != null && (o instanceof W)) {
            W word = (W) o;
            // The id and upos are not compared, so two tokens that differ only there are equal.
            return this.start_char == word.start_char
                    && this.end_char == word.end_char
                    && StringUtils.equals(this.text, word.text)
                    && (ner == null ? word.ner == null : ner.equals(word.ner))
                    && (pc == null ? word.pc == null : pc.equals(word.pc))
                    && (pos == null ? word.pos == null : pos.equals(word.pos))
                    && (lemma == null ? word.lemma == null : lemma.equals(word.lemma))
                    && (morph == null ? word.morph == null : morph.equals(word.morph));
        }
        return false;
    }

    @Override
    public int hashCode() {
        int hash = 3;
        // Uses the same fields as equals, leaving out id and upos, so equal tokens hash alike.
        hash = 31 * hash + Objects.hashCode(this.start_char);
        hash = 31 * hash + Objects.hashCode(this.end_char);
        hash = 31 * hash + Objects.hashCode(this.text);
        hash = 31 * hash + Objects.hashCode(this.lemma);
        hash = 31 * hash + Objects.hashCode(this.pos);
        hash = 31 * hash + Objects.hashCode(this.ner);
        hash = 31 * hash + Objects.hashCode(this.pc);
        hash = 31 * hash + Objects.hashCode(this.morph);
        return hash;
    }
}
