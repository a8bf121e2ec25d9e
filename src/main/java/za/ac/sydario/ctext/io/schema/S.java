/*
 * Models a sentence as an ordered list of tokens. Its text form rebuilds spacing from each token's
 * start offset, and its length is the end offset of the last token. Equality treats the tokens as
 * a multiset and ignores their order.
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

/**
 * <p>
 * Java class for anonymous complex type.
 *
 * <pre>
 * &lt;complexType&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="&lt;http://www.w3.org/2001/XMLSchema&gt;anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element ref="{}tokens" maxOccurs="unbounded"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "tokens"
})
@XmlRootElement(name = "sent")
public class S {

    protected List<W> tokens;

    public List<W> getW() {
        if (tokens == null) {
            tokens = new ArrayList<W>();
        }
        return this.tokens;
    }

    // Uses the last token's start_char plus its text length; for a last token "dog" at 10 the
    // length is 13.
    public int getLength() {
        if (getW().isEmpty()) {
            return 0;
        }
        W item = getW().get(tokens.size() - 1);
        return item.start_char + item.getText().length();
    }

    @Override
    public String toString() {
        if (getW().isEmpty()) {
            return "";
        }
        StringBuilder build = new StringBuilder();
        getW().forEach((word) -> {
            // words without an offset are separated by a single space, others are padded to their offset
            if (word.start_char == -1) {
                if (build.length() > 0) {
                    build.append(' ');
                }
            } else {
                // Example: "Hi" followed by "there" at offset 5 gives "Hi   there". If the builder
                // is already past the offset, no space is added and the two words touch.
                while (build.length() < word.start_char) {
                    build.append(' ');
                }
            }
            build.append(word.getText());
        });

        // trim also removes the leading padding when the first token starts past zero.
        return build.toString().trim();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o != null && (o instanceof S)) {
            S sentence = (S) o;
            return CollectionUtils.isEqualCollection(this.getW(), sentence.getW());
        }
        return false;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // The sum of token hashes keeps the hash independent of order, as equals requires.
        hash = 79 * hash + getW().stream().mapToInt(Objects::hashCode).sum();
        return hash;
    }
}
