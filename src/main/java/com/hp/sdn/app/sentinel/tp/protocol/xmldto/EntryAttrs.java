package com.hp.sdn.app.sentinel.tp.protocol.xmldto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for EntryAttrs complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EntryAttrs")
@XmlSeeAlso({
        FqdnEntry.class,
        IPEntry.class
})
public class EntryAttrs {

    @XmlAttribute(name = "type", required = true)
    protected int type;
    @XmlAttribute(name = "source")
    protected Integer source;
    @XmlAttribute(name = "geo")
    protected Integer geo;

    /**
     * Gets the value of the type property.
     */
    public int getType() {
        return type;
    }

    /**
     * Sets the value of the type property.
     */
    public void setType(int value) {
        this.type = value;
    }

    /**
     * Gets the value of the source property.
     *
     * @return possible object is
     * {@link Integer }
     */
    public Integer getSource() {
        return source;
    }

    /**
     * Sets the value of the source property.
     *
     * @param value allowed object is
     *              {@link Integer }
     */
    public void setSource(Integer value) {
        this.source = value;
    }

    /**
     * Gets the value of the geo property.
     *
     * @return possible object is
     * {@link Integer }
     */
    public Integer getGeo() {
        return geo;
    }

    /**
     * Sets the value of the geo property.
     *
     * @param value allowed object is
     *              {@link Integer }
     */
    public void setGeo(Integer value) {
        this.geo = value;
    }

}
