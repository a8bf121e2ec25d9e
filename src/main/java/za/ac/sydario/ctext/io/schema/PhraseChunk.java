package za.ac.sydario.ctext.io.schema;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The pc annotation of a token.
 */
@XmlRootElement(name = "pc")
public class PhraseChunk extends TokenAnnotation {
}
