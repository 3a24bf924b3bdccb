/*
 * Immutable pairing of a ServiceInfo with a base directory path; both fields are public and final.
 */
package com.hp.sdn.app.sentinel.tp.protocol;

import com.hp.sdn.app.sentinel.tp.protocol.xmldto.ServiceInfo;

import java.nio.file.Path;

public final class TPInfo {
    public final ServiceInfo serviceInfo;
    public final Path baseDir;

    public TPInfo(ServiceInfo serviceInfo, Path baseDir) {
        this.serviceInfo = serviceInfo;
        this.baseDir = baseDir;
    }
}
