package com.hp.sdn.app.sentinel.tp.protocol.xmldto;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each
 * Java content interface and Java element interface
 * generated in the com.hp.sdn.app.sentinel.tp.protocol.xmldto package.
 * <p>An ObjectFactory allows you to programatically
 * construct new instances of the Java representation
 * for XML content. The Java representation of XML
 * content can consist of schema derived interfaces
 * and classes representing the binding of schema
 * type definitions, element declarations and model
 * groups.  Factory methods for each of these are
 * provided in this class.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.hp.sdn.app.sentinel.tp.protocol.xmldto
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link ServiceInfo }
     */
    public ServiceInfo createServiceInfo() {
        return new ServiceInfo();
    }

    /**
     * Create an instance of {@link ActivationForm }
     */
    public ActivationForm createActivationForm() {
        return new ActivationForm();
    }

    /**
     * Create an instance of {@link HostInfo }
     */
    public HostInfo createHostInfo() {
        return new HostInfo();
    }

    /**
     * Create an instance of {@link Ipv4Entry }
     */
    public Ipv4Entry createIpv4Entry() {
        return new Ipv4Entry();
    }

    /**
     * Create an instance of {@link IPEntry }
     */
    public IPEntry createIPEntry() {
        return new IPEntry();
    }

    /**
     * Create an instance of {@link EntryAttrs }
     */
    public EntryAttrs createEntryAttrs() {
        return new EntryAttrs();
    }

    /**
     * Create an instance of {@link FqdnEntry }
     */
    public FqdnEntry createFqdnEntry() {
        return new FqdnEntry();
    }

    /**
     * Create an instance of {@link RequestForm }
     */
    public RequestForm createRequestForm() {
        return new RequestForm();
    }

    /**
     * Create an instance of {@link ConfirmationResponse }
     */
    public ConfirmationResponse createConfirmationResponse() {
        return new ConfirmationResponse();
    }

    /**
     * Create an instance of {@link Dictionary }
     */
    public Dictionary createDictionary() {
        return new Dictionary();
    }

    /**
     * Create an instance of {@link LIST }
     */
    public LIST createLIST() {
        return new LIST();
    }

    /**
     * Create an instance of {@link ServiceInfo.DataBlockPath }
     */
    public ServiceInfo.DataBlockPath createServiceInfoDataBlockPath() {
        return new ServiceInfo.DataBlockPath();
    }

    /**
     * Create an instance of {@link Ipv6Entry }
     */
    public Ipv6Entry createIpv6Entry() {
        return new Ipv6Entry();
    }

    /**
     * Create an instance of {@link Value }
     */
    public Value createValue() {
        return new Value();
    }

}
