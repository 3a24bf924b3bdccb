/*
 * JAXB mapping for one LIST value element: the element text binds to value and the id attribute
 * binds to id, both accessed directly through the fields.
 */
package com.hp.sdn.app.sentinel.tp.protocol.xmldto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * <p>Java class for a LIST value, e.g. {@code <value id="3">Spam</value>}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "value"
})
public class Value {

    @XmlValue
    protected String value;
    // If the id attribute is absent, the int field keeps its default of 0 after unmarshalling.
    @XmlAttribute(name = "id", required = true)
    protected int id;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getId() {
        return id;
    }

    public void setId(int value) {
        this.id = value;
    }
}
