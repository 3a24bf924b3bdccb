package com.hp.sdn.app.sentinel.tp.protocol.xmldto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for LIST complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LIST", propOrder = {
        "description",
        "value"
})
public class LIST {

    protected String description;
    @XmlElement(required = true)
    protected List<Value> value;
    @XmlAttribute(name = "feedid")
    protected Integer feedid;
    @XmlAttribute(name = "localid")
    protected Integer localid;
    @XmlAttribute(name = "name", required = true)
    protected String name;
    @XmlAttribute(name = "allowmultiplevalues")
    protected Boolean allowmultiplevalues;

    /**
     * Gets the value of the description property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the value of the description property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setDescription(String value) {
        this.description = value;
    }

    /**
     * Gets the value of the value property.
     * <p/>
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the value property.
     * <p/>
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getValue().add(newItem);
     * </pre>
     * <p/>
     * <p/>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Value }
     */
    public List<Value> getValue() {
        if (value == null) {
            value = new ArrayList<Value>();
        }
        return this.value;
    }

    /**
     * Gets the value of the feedid property.
     *
     * @return possible object is
     * {@link Integer }
     */
    public Integer getFeedid() {
        return feedid;
    }

    /**
     * Sets the value of the feedid property.
     *
     * @param value allowed object is
     *              {@link Integer }
     */
    public void setFeedid(Integer value) {
        this.feedid = value;
    }

    /**
     * Gets the value of the localid property.
     *
     * @return possible object is
     * {@link Integer }
     */
    public Integer getLocalid() {
        return localid;
    }

    /**
     * Sets the value of the localid property.
     *
     * @param value allowed object is
     *              {@link Integer }
     */
    public void setLocalid(Integer value) {
        this.localid = value;
    }

    /**
     * Gets the value of the name property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Gets the value of the allowmultiplevalues property.
     *
     * @return possible object is
     * {@link Boolean }
     */
    public Boolean isAllowmultiplevalues() {
        return allowmultiplevalues;
    }

    /**
     * Sets the value of the allowmultiplevalues property.
     *
     * @param value allowed object is
     *              {@link Boolean }
     */
    public void setAllowmultiplevalues(Boolean value) {
        this.allowmultiplevalues = value;
    }

}
