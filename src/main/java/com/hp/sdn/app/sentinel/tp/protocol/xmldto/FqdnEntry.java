package com.hp.sdn.app.sentinel.tp.protocol.xmldto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>Java class for fqdn_entry element declaration.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "dName",
        "isHost",
        "score",
        "creationDate",
        "updateDate"
})
@XmlRootElement(name = "fqdn_entry")
public class FqdnEntry
        extends EntryAttrs {

    @XmlElement(required = true)
    protected String dName;
    protected int isHost;
    protected int score;
    @XmlElement(required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar creationDate;
    @XmlElement(required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar updateDate;

    /**
     * Gets the value of the dName property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getDName() {
        return dName;
    }

    /**
     * Sets the value of the dName property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setDName(String value) {
        this.dName = value;
    }

    /**
     * Gets the value of the isHost property.
     */
    public int getIsHost() {
        return isHost;
    }

    /**
     * Sets the value of the isHost property.
     */
    public void setIsHost(int value) {
        this.isHost = value;
    }

    /**
     * Gets the value of the score property.
     */
    public int getScore() {
        return score;
    }

    /**
     * Sets the value of the score property.
     */
    public void setScore(int value) {
        this.score = value;
    }

    /**
     * Gets the value of the creationDate property.
     *
     * @return possible object is
     * {@link XMLGregorianCalendar }
     */
    public XMLGregorianCalendar getCreationDate() {
        return creationDate;
    }

    /**
     * Sets the value of the creationDate property.
     *
     * @param value allowed object is
     *              {@link XMLGregorianCalendar }
     */
    public void setCreationDate(XMLGregorianCalendar value) {
        this.creationDate = value;
    }

    /**
     * Gets the value of the updateDate property.
     *
     * @return possible object is
     * {@link XMLGregorianCalendar }
     */
    public XMLGregorianCalendar getUpdateDate() {
        return updateDate;
    }

    /**
     * Sets the value of the updateDate property.
     *
     * @param value allowed object is
     *              {@link XMLGregorianCalendar }
     */
    public void setUpdateDate(XMLGregorianCalendar value) {
        this.updateDate = value;
    }

}
