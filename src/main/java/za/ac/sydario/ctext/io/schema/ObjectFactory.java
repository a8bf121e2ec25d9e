package za.ac.sydario.ctext.io.schema;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and
 * Java element interface generated in the za.ac.sydario.ctext.io.schema package.
 * An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content
 * can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups. Factory
 * methods for each of these are provided in this class.
 *
 *
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Element name "t" in the empty namespace, shared by every createT call.
     */
    private final static QName _T_QNAME = new QName("", "t");

    /**
     * Create a new ObjectFactory that can be used to create new instances of
     * schema derived classes for package: za.ac.sydario.ctext.io.schema
     *
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link P  }
     *
     */
    public P createP() {
        return new P();
    }

    /**
     * Create an instance of {@link S  }
     *
     */
    public S createS() {
        return new S();
    }

    /**
     * Create an instance of {@link W  }
     *
     */
    public W createW() {
        return new W();
    }

    /**
     * Create an instance of {@link Lemma  }
     *
     */
    public Lemma createLemma() {
        return new Lemma();
    }

    /**
     * Create an instance of {@link Pos  }
     *
     */
    public Pos createPos() {
        return new Pos();
    }

    /**
     * Create an instance of {@link Div  }
     *
     */
    public Div createDiv() {
        return new Div();
    }

    /**
     * Create an instance of {@link Metadata  }
     *
     */
    public Metadata createMetadata() {
        return new Metadata();
    }

    /**
     * Create an instance of {@link Meta  }
     *
     */
    public Meta createMeta() {
        return new Meta();
    }

    /**
     * Create an instance of {@link FoLiA  }
     *
     */
    public FoLiA createFoLiA() {
        return new FoLiA();
    }

    /**
     * Create an instance of {@link Text  }
     *
     */
    public Text createText() {
        return new Text();
    }

    /**
     * Create an instance of {@link Project  }
     *
     */
    public Project createProject() {
        return new Project();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String
     * }{@code >}}
     *
     */
    @XmlElementDecl(namespace = "", name = "t")
    public JAXBElement<String> createT(String value) {
        // Wraps a bare string as a t element. The null scope makes it a global element
        // declaration.
        return new JAXBElement<String>(_T_QNAME, String.class, null, value);
    }

}
