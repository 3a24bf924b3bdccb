/*
 * Answers both licence queries by asking the controller's LicenseService on every call, keeping no
 * state besides that service.
 */
package com.hp.sdn.app.sentinel.lic;

import com.hp.sdn.adm.license.LicenseService;

/**
 * Answers from the controller's licence service.
 */
public class LicensingServiceImpl implements LicensingService {
    private final LicenseService licenseService;

    public LicensingServiceImpl(LicenseService licenseService) {
        this.licenseService = licenseService;
    }

    @Override
    public boolean isLicensed() {
        return licenseService.isLicensed();
    }

    @Override
    public String getInstallId() {
        return licenseService.installId();
    }
}
