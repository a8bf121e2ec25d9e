package za.ac.sydario.ctext.io.schema;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlValue;

/**
 * A string annotation of a token, written as the text of its element. Two annotations are equal
 * when they are of the same kind and hold the same value.
 */
@XmlTransient
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class TokenAnnotation {

    @XmlValue
    protected String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // Returns null when no value has been set.
        return value;
    }

    @Override
    public boolean equals(Object o) {
        // Exact classes are compared rather than instanceof. This keeps a Lemma and a Pos with the
        // same value unequal.
        return o != null && o.getClass() == getClass() && Objects.equals(value, ((TokenAnnotation) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }
}
