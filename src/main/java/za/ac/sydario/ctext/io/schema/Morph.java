package za.ac.sydario.ctext.io.schema;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The morph annotation of a token.
 */
@XmlRootElement(name = "morph")
public class Morph extends TokenAnnotation {
}
