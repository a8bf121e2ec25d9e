/*
 * Holds document metadata as two lists of Meta entries: recommended, seeded in the constructor
 * with six required fields and their default values, and meta for everything else. addMetaItem is
 * the merge point: it updates a writable entry with a matching id or appends a new one. Repeated
 * calls with the same id therefore replace the value rather than adding duplicates.
 */
package za.ac.sydario.ctext.io.schema;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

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
 *         &lt;element ref="{}meta" maxOccurs="unbounded" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"recommended", "meta"
})

@XmlRootElement(name = "metadata")
public class Metadata {

    protected List<Meta> meta;

    protected List<Meta> recommended;
    // These names double as ids, and matching in addMetaItem ignores case, so the literal
    // "Language" used by Project hits the language entry.
    public static String META_REQ_TITLE = "Title/Name";
    public static String META_REQ_AUTHOR = "Author/Creator";
    public static String META_REQ_DATE = "Date issued";
    public static String META_REQ_LANG = "Language";
    public static String META_REQ_PUBLISHER = "Publisher";
    public static String META_REQ_ACCESS = "Access rights";

    @XmlTransient
    private final Meta[] requiredMetadataFields = {
        new Meta(META_REQ_TITLE, "No title"),
        new Meta(META_REQ_AUTHOR, "Anon"),
        new Meta(META_REQ_DATE, "0000"),
        new Meta(META_REQ_LANG, "Unknown"),
        new Meta(META_REQ_PUBLISHER, "Unknown"),
        new Meta(META_REQ_ACCESS, "CC BY 4.0 ")
    };

    public Metadata() {
        meta = new ArrayList<>();
        recommended = new ArrayList<>(requiredMetadataFields.length);
        // The list receives the same Meta objects as the array, so later updates through
        // addMetaItem change those objects in place.
        Collections.addAll(recommended, requiredMetadataFields);
    }

    public void addMetaItem(Meta itemToAdd) {
        // Items without an id are ignored. A read-only entry is skipped even when its id matches,
        // so such an item falls through and is appended to meta.
        if (itemToAdd == null || Utils.isStringNullOrWhitespace(itemToAdd.id)) {
            return;
        }
        for (Meta m : recommended) {
            if (m.id.equalsIgnoreCase(itemToAdd.id) && !m.readonly) {
                m.value = itemToAdd.value;
                return;
            }
        }
        for (Meta m : meta) {
            if (m.id.equalsIgnoreCase(itemToAdd.id) && !m.readonly) {
                m.value = itemToAdd.value;
                return;
            }
        }
        meta.add(itemToAdd);
    }

    public final List<Meta> getMeta() {
        if (meta == null) {
            meta = new ArrayList<>();
        }
        return this.meta;
    }

    public final List<Meta> getRecommended() {
        return recommended;
    }

}
