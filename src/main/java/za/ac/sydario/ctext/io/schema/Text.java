/*
 * Models one text: its metadata, a list of divisions, a filename and two language attributes. One
 * attribute comes from language identification and the other records the tokenisation language.
 * The divisions are its children for the Schema base, but tokenisation is read from the tokenised
 * attribute rather than from the children. When the text has no metadata of its own it borrows the
 * parent FoLiA's, which needs initFamily to have linked the parent first.
 */
package za.ac.sydario.ctext.io.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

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
 *         &lt;element ref="{}metadata"/&gt;
 *         &lt;element ref="{}div" maxOccurs="unbounded"/&gt;
 *       &lt;/sequence&gt;
 *       &lt;attribute name="filename" type="{http://www.w3.org/2001/XMLSchema}string" /&gt;
 *       &lt;attribute name="tokenised" type="{http://www.w3.org/2001/XMLSchema}string" /&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "metadata",
    "div"
})
@XmlRootElement(name = "text")
public class Text extends Schema {

    @XmlElement(required = true)
    protected Metadata metadata;
    protected List<Div> div;
    @XmlAttribute(name = "lidlang")
    protected Language lidLanguage = Language.NONE;
    // NONE means not tokenised; hasBeenTokenised tests only this value.
    @XmlAttribute(name = "tokenised")
    protected Language tokenisedLang = Language.NONE;
    @XmlAttribute(name = "filename")
    protected String filename;

    public Metadata getMetadata() {
        if (metadata == null && getParent() != null) {
            // The parent is cast to FoLiA, so a text linked under any other node type makes this
            // cast throw.
            FoLiA parent = (FoLiA) getParent();
            if (parent != null) {
                // Goes through setMetadata, so the first such read marks this text changed, and
                // from then on the text shares the same Metadata object with the document.
                setMetadata(parent.getMetadata());
            }
        }
        return metadata;
    }

    public void setMetadata(Metadata value) {
        this.metadata = value;
        changed = true;
    }

    public List<Div> getDiv() {
        if (div == null) {
            div = new ArrayList<>();
        }
        return this.div;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String value) {
        this.filename = value;
        changed = true;
    }

    public Language getlidLanguage() {
        return lidLanguage;
    }

    public void setlidLanguage(Language lang) {
        this.lidLanguage = lang;
    }

    public Language getTokenLanguage() {
        return tokenisedLang;
    }

    public void setTokenLanguage(Language lang) {
        this.tokenisedLang = lang;
    }

    public boolean isChanged() {
        if (this.changed) {
            return true;
        }
        // Divisions report only their own flags, so paragraph edits do not show up here.
        return getDiv().stream().anyMatch((division) -> (division.isChanged()));
    }

    @Override
    public boolean hasBeenTokenised() {
        return getTokenLanguage() != Language.NONE;
    }

    @Override
    public String toString() {
        if (div == null || div.isEmpty()) {
            return "";
        }
        StringBuilder build = new StringBuilder();
        div.forEach((division) -> {
            // The marker comes from this text's own flag and is added before every division line.
            if (changed) {
                build.append("*");
            }
            build.append(division.toString());
            build.append(System.lineSeparator());
        });

        return build.toString().trim();
    }

    @Override
    public List<Schema> getChildren() {
        // A new list is built each time, so adding to it does not add divisions.
        List<Schema> list = new ArrayList<>();
        if (div != null && !div.isEmpty()) {
            list.addAll(div);
        }
        return list;
    }

}
