package com.hp.sdn.app.sentinel.tp.protocol.xmldto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * <p>Java class for anonymous complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "status",
        "message",
        "dataVersion",
        "metaVersion",
        "dataType",
        "dataPath",
        "dataSize",
        "dataBlocks",
        "dataBlockPath",
        "metaPath",
        "metaSize"
})
@XmlRootElement(name = "serviceInfo")
public class ServiceInfo {

    protected int status;
    @XmlElement(required = true)
    protected String message;
    protected String dataVersion;
    protected String metaVersion;
    protected String dataType;
    protected String dataPath;
    @XmlSchemaType(name = "unsignedInt")
    protected Long dataSize;
    @XmlSchemaType(name = "unsignedInt")
    protected Long dataBlocks;
    protected List<DataBlockPath> dataBlockPath;
    protected String metaPath;
    @XmlSchemaType(name = "unsignedInt")
    protected Long metaSize;

    /**
     * Gets the value of the status property.
     */
    public int getStatus() {
        return status;
    }

    /**
     * Sets the value of the status property.
     */
    public void setStatus(int value) {
        this.status = value;
    }

    /**
     * Gets the value of the message property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getMessage() {
        return message;
    }

    /**
     * Sets the value of the message property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setMessage(String value) {
        this.message = value;
    }

    /**
     * Gets the value of the dataVersion property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getDataVersion() {
        return dataVersion;
    }

    /**
     * Sets the value of the dataVersion property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setDataVersion(String value) {
        this.dataVersion = value;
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
     * Gets the value of the dataType property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getDataType() {
        return dataType;
    }

    /**
     * Sets the value of the dataType property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setDataType(String value) {
        this.dataType = value;
    }

    /**
     * Gets the value of the dataPath property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getDataPath() {
        return dataPath;
    }

    /**
     * Sets the value of the dataPath property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setDataPath(String value) {
        this.dataPath = value;
    }

    /**
     * Gets the value of the dataSize property.
     *
     * @return possible object is
     * {@link Long }
     */
    public Long getDataSize() {
        return dataSize;
    }

    /**
     * Sets the value of the dataSize property.
     *
     * @param value allowed object is
     *              {@link Long }
     */
    public void setDataSize(Long value) {
        this.dataSize = value;
    }

    /**
     * Gets the value of the dataBlocks property.
     *
     * @return possible object is
     * {@link Long }
     */
    public Long getDataBlocks() {
        return dataBlocks;
    }

    /**
     * Sets the value of the dataBlocks property.
     *
     * @param value allowed object is
     *              {@link Long }
     */
    public void setDataBlocks(Long value) {
        this.dataBlocks = value;
    }

    /**
     * Gets the value of the dataBlockPath property.
     * <p/>
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the dataBlockPath property.
     * <p/>
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getDataBlockPath().add(newItem);
     * </pre>
     * <p/>
     * <p/>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link DataBlockPath }
     */
    public List<DataBlockPath> getDataBlockPath() {
        if (dataBlockPath == null) {
            dataBlockPath = new ArrayList<DataBlockPath>();
        }
        return this.dataBlockPath;
    }

    /**
     * Gets the value of the metaPath property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getMetaPath() {
        return metaPath;
    }

    /**
     * Sets the value of the metaPath property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setMetaPath(String value) {
        this.metaPath = value;
    }

    /**
     * Gets the value of the metaSize property.
     *
     * @return possible object is
     * {@link Long }
     */
    public Long getMetaSize() {
        return metaSize;
    }

    /**
     * Sets the value of the metaSize property.
     *
     * @param value allowed object is
     *              {@link Long }
     */
    public void setMetaSize(Long value) {
        this.metaSize = value;
    }


    /**
     * <p>Java class for anonymous complex type.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
            "value"
    })
    public static class DataBlockPath {

        @XmlValue
        protected String value;
        @XmlAttribute(name = "blockNumber")
        @XmlSchemaType(name = "unsignedInt")
        protected Long blockNumber;

        /**
         * Gets the value of the value property.
         *
         * @return possible object is
         * {@link String }
         */
        public String getValue() {
            return value;
        }

        /**
         * Sets the value of the value property.
         *
         * @param value allowed object is
         *              {@link String }
         */
        public void setValue(String value) {
            this.value = value;
        }

        /**
         * Gets the value of the blockNumber property.
         *
         * @return possible object is
         * {@link Long }
         */
        public Long getBlockNumber() {
            return blockNumber;
        }

        /**
         * Sets the value of the blockNumber property.
         *
         * @param value allowed object is
         *              {@link Long }
         */
        public void setBlockNumber(Long value) {
            this.blockNumber = value;
        }

    }

}
