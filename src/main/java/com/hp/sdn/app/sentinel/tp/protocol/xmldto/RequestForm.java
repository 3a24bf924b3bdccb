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
@XmlRootElement(name = "RequestForm")
public class RequestForm {

    @XmlElement(name = "Version", required = true)
    protected String version;
    @XmlElement(name = "MetaVersion", required = true)
    protected String metaVersion;
    @XmlElement(name = "HostInfo", required = true)
    protected HostInfo hostInfo;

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
     * Gets the value of the metaVersion property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getMetaVersion() {
        return metaVersion;
    }

    /**
     * Sets the value of the metaVersion property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setMetaVersion(String value) {
        this.metaVersion = value;
    }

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

}
