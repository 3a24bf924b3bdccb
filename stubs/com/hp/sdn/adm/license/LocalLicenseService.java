// Stands in for the SDN controller's licence service: it never grants a licence.
package com.hp.sdn.adm.license;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

/**
 * The install id is made once and kept in the data folder, so members sharing it share the id.
 */
public class LocalLicenseService implements LicenseService {
    static final String ID_FILE = "install.id";

    private final String installId;

    public LocalLicenseService(File dataDir) {
        File file = new File(dataDir, ID_FILE);
        try {
            synchronized (LocalLicenseService.class) {
                if (!file.exists())
                    Files.write(file.toPath(), UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
                installId = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public String installId() {
        return installId;
    }

    @Override
    public boolean isLicensed() {
        return false;
    }
}
