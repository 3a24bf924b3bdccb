/*
 * Reports whether the application is licensed and gives the install id.
 */
package com.hp.sdn.app.sentinel.lic;

public interface LicensingService {
    boolean isLicensed();

    String getInstallId();
}
