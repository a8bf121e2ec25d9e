package za.ac.sydario.ctext.io.schema;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The ner annotation of a token.
 */
@XmlRootElement(name = "ner")
public class Ner extends TokenAnnotation {
}
