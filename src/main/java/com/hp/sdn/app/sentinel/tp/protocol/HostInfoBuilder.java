/*
 * Builds the HostInfo record sent with requests. It takes the operating system name, architecture
 * and version from JVM system properties, and adds an identifier derived from the controller
 * install id. The component runtime binds the LicenseService through bindLicenseService and
 * unbindLicenseService into a static volatile field, so the static getHostInfo can read it without
 * holding an instance.
 */
package com.hp.sdn.app.sentinel.tp.protocol;

import com.hp.sdn.adm.license.LicenseService;
import com.hp.sdn.app.sentinel.tp.protocol.xmldto.HostInfo;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public final class HostInfoBuilder {

    /**
     * Static and volatile so that static callers on any thread see the latest bind or unbind done
     * by the component runtime; it is null until the first bind.
     */
    @Reference(name="LicenseService", referenceInterface=LicenseService.class, policy=ReferencePolicy.DYNAMIC,
            cardinality=ReferenceCardinality.MANDATORY_UNARY)
    private static volatile LicenseService ctrlLicSvc;

    private static final Logger log = LoggerFactory.getLogger(HostInfoBuilder.class);

    private static String getHCID(String key) {
        if(null != ctrlLicSvc) {
            String installId = ctrlLicSvc.installId();
            if(null != installId) {
                // Joins the install id and the key's hashCode with an underscore: install id "abc"
                // with a key hashing to 42 gives "abc_42", and a negative hash gives "abc_-42". A
                // null key fails here only when an install id is present.
                String hcid = installId+"_"+key.hashCode();
                log.debug("HCID = [{}]", hcid);
                return hcid;
            } else {
                log.error("Install id returned from Controller is null");
            }
        } else {
            log.error("Controller License Service reference is null");
        }
        // Returned when either the service or its install id is missing, so getHostInfo always
        // gets a non-null identifier.
        return "<none>";
    }

    public static HostInfo getHostInfo(String key) {
        HostInfo hostInfo = new HostInfo();

        hostInfo.setOS(System.getProperty("os.name"));
        hostInfo.setArch(System.getProperty("os.arch"));
        hostInfo.setVersion(System.getProperty("os.version"));

        hostInfo.setHCID(getHCID(key));
        return hostInfo;
    }

    protected final void bindLicenseService(LicenseService service) {
        log.debug("Binding Controller License service.");
        setLicenseService(service);
    }
    protected final void unbindLicenseService(LicenseService service) {
        log.debug("Unbinding Controller License service.");
        // Clears the field only when the departing service is the one currently held, so an unbind
        // that arrives after a replacement was bound does not wipe out the new service.
        if(HostInfoBuilder.ctrlLicSvc == service)
        {
            setLicenseService(null);
        }
    }
    private static void setLicenseService(LicenseService service) {
        HostInfoBuilder.ctrlLicSvc = service;
    }
}
