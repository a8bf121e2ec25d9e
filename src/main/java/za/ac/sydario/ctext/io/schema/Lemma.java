package za.ac.sydario.ctext.io.schema;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The lemma annotation of a token.
 */
@XmlRootElement(name = "lemma")
public class Lemma extends TokenAnnotation {
}
