/*
 * Models the FoLiA root element: one required metadata block, created with its defaults, followed
 * by any number of texts. The texts are the children that the Schema base walks for sizes, parent
 * links, paragraph and word collection, and change propagation. The change state is true when this
 * node or any of its texts is changed.
 */
package za.ac.sydario.ctext.io.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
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
 *         &lt;element ref="{}metadata"/&gt;
 *         &lt;element ref="{}text" maxOccurs="unbounded" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"metadata", "text"})
@XmlRootElement(name = "FoLiA")
public class FoLiA extends Schema {

    // Starts as a fresh Metadata, so a new document already carries the recommended default
    // entries.
    @XmlElement(required = true)
    protected Metadata metadata = new Metadata();
    protected List<Text> text;

    public Metadata getMetadata() {
        return metadata;
    }

    public void setMetadata(Metadata value) {
        this.metadata = value;
        this.changed = true;
    }

    public List<Text> getText() {
        if (text == null) {
            text = new ArrayList<>();
        }
        return this.text;
    }

    public boolean isChanged() {
        if (changed) {
            return true;
        }
        // Looks at the texts only when this node's own flag is clear; getText may create the empty
        // list here.
        return getText().stream().anyMatch((textItem) -> (textItem.isChanged()));
    }

    @Override
    public String toString() {
        if (text == null || text.isEmpty()) {
            return "";
        }
        StringBuilder build = new StringBuilder();
        text.forEach((textItem) -> {
            // The marker comes from this document's own flag, not the text's, so either every line
            // gets it or none does.
            if (changed) {
                build.append("*");
            }
            build.append(textItem.toString());
            build.append(System.lineSeparator());
        });
        return build.toString().trim();
    }

    @Override
    @XmlTransient
    public List<Schema> getChildren() {
        List<Schema> list = new ArrayList<>();
        if (text != null && !text.isEmpty()) {
            list.addAll(text);
        }

        return list;
    }
}
