/*
 * Binds one metadata entry to a meta element through JAXB field access: the id and readonly fields
 * become attributes and the value becomes the element's text.
 */
package za.ac.sydario.ctext.io.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * One metadata entry: its id, its value and whether it may be changed.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "meta")
public class Meta {

    @XmlAttribute(name = "id", required = true)
    protected String id;
    @XmlValue
    protected String value;
    @XmlAttribute(name = "readonly")
    protected boolean readonly = false;

    /**
     * JAXB needs this no-argument constructor to create instances when reading.
     */
    public Meta() {
    }

    public Meta(String id, String value) {
        this.id = id;
        this.value = value;
    }
}
