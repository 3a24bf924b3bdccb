package com.hp.sdn.app.sentinel.tp.protocol.xmldto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "list"
})
@XmlRootElement(name = "dictionary")
public class Dictionary {

    @XmlElement(name = "LIST", required = true)
    protected List<LIST> list;

    /**
     * Gets the value of the lIST property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the lIST property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getLIST().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link LIST }
     *
     *
     */
    public List<LIST> getLIST() {
        if (list == null) {
            list = new ArrayList<LIST>();
        }
        return this.list;
    }

}
