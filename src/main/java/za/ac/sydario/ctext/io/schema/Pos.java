package za.ac.sydario.ctext.io.schema;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The pos annotation of a token.
 */
@XmlRootElement(name = "pos")
public class Pos extends TokenAnnotation {
}
