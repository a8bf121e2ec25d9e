/*
 * Models a project node in a tree: an optional FoLiA document, nested sub-projects, a name, guid
 * and language, and a cached size. Among the children the document comes first and the
 * sub-projects after it; the Schema base uses this order to link parents and sum sizes. The change
 * state is true if this node, its document or any sub-project at any depth is changed. Setting the
 * language also writes its ISO code into the document's metadata, so the document should be
 * attached first.
 */
package za.ac.sydario.ctext.io.schema;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import za.ac.sydario.ctext.utils.Language;

/**
 * <p>
 * Java class for anonymous complex type.
 *
 * <pre>
 * &lt;complexType&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="&lt;http://www.w3.org/2001/XMLSchema&gt;anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element ref="{}size" minOccurs="0"/&gt;
 *         &lt;element ref="{}FoLiA" minOccurs="0"/&gt;
 *         &lt;element ref="{}project" maxOccurs="unbounded"/&gt;
 *       &lt;/sequence&gt;
 *       &lt;attribute name="name" type="{http://www.w3.org/2001/XMLSchema}string" /&gt;
 *       &lt;attribute name="guid" use="required" type="{http://www.w3.org/2001/XMLSchema}string" /&gt;
 *       &lt;attribute name="lang" use="required" type="{http://www.w3.org/2001/XMLSchema}string" /&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"size", "foLiA", "project"})
@XmlRootElement(name = "project")
public class Project extends Schema {

    // Excluded from the XML, so it must be set again after unmarshalling.
    @XmlTransient
    protected File file = null;
    @XmlElement(name = "FoLiA", required = true)
    protected FoLiA foLiA;
    protected List<Project> project = null;
    @XmlAttribute(name = "name")
    protected String name;
    @XmlAttribute(name = "guid", required = true)

    protected String guid;
    @XmlAttribute(name = "lang", required = true)

    protected Language language;

    // -1 marks the size as not yet computed; see getSize.
    @XmlElement(name = "size", required = true)
    protected int size = -1;

    public FoLiA getFoLiA() {
        return foLiA;
    }

    public void setFoLiA(FoLiA value) {
        this.foLiA = value;
        this.changed = true;
    }

    public List<Project> getProject() {
        if (project == null) {
            project = new ArrayList<Project>();
        }
        return this.project;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
        this.changed = true;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        // Unlike the name and document setters, changing the guid does not raise the changed flag.
        this.guid = guid;
    }

    public Language getLanguage() {
        return language;
    }

    public void setLanguage(Language lang) {
        if (lang != null) {
            this.language = lang;
            if (foLiA != null) {
                // The id "Language" matches the recommended Language entry ignoring case, so the
                // ISO code replaces the default Unknown value unless that entry is read-only.
                foLiA.metadata.addMetaItem(new Meta("Language", lang.getISO2()));
            }
        }
    }

    @Deprecated
    @XmlTransient
    public void setLanguage(String lang) {
        // Unlike the Language overload, this one does not update the document metadata.
        Language value = Language.getLanguageFromText(lang);
        this.language = value;
    }

    public boolean isChanged() {
        if (this.changed) {
            return true;
        }
        if (foLiA != null && foLiA.isChanged()) {
            return true;
        }
        return getProject().stream().anyMatch((subProject) -> (subProject.isChanged()));
    }

    public File getFile() {
        return file;
    }

    public void setFile(File value) {
        this.file = value;
    }

    @Override
    public List<Schema> getChildren() {
        List<Schema> list = new ArrayList<>();
        if (foLiA != null) {
            list.add(foLiA);
        }
        if (project != null && !project.isEmpty()) {
            list.addAll(project);
        }
        return list;
    }

    @Override
    public int getSize() {
        // Any value of zero or below triggers a recount, so an empty project recounts on every
        // call. A positive count is kept until size is reset, and change() does not clear it. For
        // a document with two texts of three and four paragraphs the result is 7.
        if (size <= 0) {
            size = 0;
            for (Schema child : getChildren()) {
                size += child.getSize();
            }
        }
        return size;
    }

}
