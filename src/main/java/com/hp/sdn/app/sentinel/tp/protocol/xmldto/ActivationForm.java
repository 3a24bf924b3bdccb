package com.hp.sdn.app.sentinel.tp.protocol.xmldto;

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
})
@XmlRootElement(name = "ActivationForm")
public class ActivationForm {

    @XmlElement(name = "HostInfo", required = true)
    protected HostInfo hostInfo;
    @XmlElement(name = "Key", required = true)
    protected String key;

    /**
     * Gets the value of the hostInfo property.
     *
     * @return possible object is
     * {@link HostInfo }
     */
    public HostInfo getHostInfo() {
        return hostInfo;
    }

    /**
     * Sets the value of the hostInfo property.
     *
     * @param value allowed object is
     *              {@link HostInfo }
     */
    public void setHostInfo(HostInfo value) {
        this.hostInfo = value;
    }

    /**
     * Gets the value of the key property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getKey() {
        return key;
    }

    /**
     * Sets the value of the key property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setKey(String value) {
        this.key = value;
    }

}
