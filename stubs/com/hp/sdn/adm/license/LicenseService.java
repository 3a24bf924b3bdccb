// Stand-in for the SDN controller's LicenseService (the controller is not available).
package com.hp.sdn.adm.license;

public interface LicenseService {
    String installId();

    boolean isLicensed();
}
