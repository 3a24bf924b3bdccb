package com.hp.sdn.app.sentinel.tp.protocol.xmldto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for HostInfo complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "HostInfo", propOrder = {
})
public class HostInfo {

    @XmlElement(name = "OS", required = true)
    protected String os;
    @XmlElement(name = "Version", required = true)
    protected String version;
    @XmlElement(name = "Arch", required = true)
    protected String arch;
    @XmlElement(name = "HCID", required = true)
    protected String hcid;

    /**
     * Gets the value of the os property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getOS() {
        return os;
    }

    /**
     * Sets the value of the os property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setOS(String value) {
        this.os = value;
    }

    /**
     * Gets the value of the version property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getVersion() {
        return version;
    }

    /**
     * Sets the value of the version property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setVersion(String value) {
        this.version = value;
    }

    /**
     * Gets the value of the arch property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getArch() {
        return arch;
    }

    /**
     * Sets the value of the arch property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setArch(String value) {
        this.arch = value;
    }

    /**
     * Gets the value of the hcid property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getHCID() {
        return hcid;
    }

    /**
     * Sets the value of the hcid property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setHCID(String value) {
        this.hcid = value;
    }

}
