package za.ac.sydario.ctext.io.schema;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The upos annotation of a token.
 */
@XmlRootElement(name = "upos")
public class UPos extends TokenAnnotation {
}
