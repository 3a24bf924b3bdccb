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
@XmlRootElement(name = "ConfirmationResponse")
public class ConfirmationResponse {

    @XmlElement(name = "ResponseCode")
    protected int responseCode;
    @XmlElement(name = "ResponseMsg", required = true)
    protected String responseMsg;
    @XmlElement(name = "ServiceKey", required = true)
    protected String serviceKey;

    /**
     * Gets the value of the responseCode property.
     */
    public int getResponseCode() {
        return responseCode;
    }

    /**
     * Sets the value of the responseCode property.
     */
    public void setResponseCode(int value) {
        this.responseCode = value;
    }

    /**
     * Gets the value of the responseMsg property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getResponseMsg() {
        return responseMsg;
    }

    /**
     * Sets the value of the responseMsg property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setResponseMsg(String value) {
        this.responseMsg = value;
    }

    /**
     * Gets the value of the serviceKey property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getServiceKey() {
        return serviceKey;
    }

    /**
     * Sets the value of the serviceKey property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setServiceKey(String value) {
        this.serviceKey = value;
    }

}
