// Stands in for the SDN controller's health service: it keeps the registered monitors.
package com.hp.sdn.adm.app;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocalHealthService implements HealthService {
    private final Map<String, HealthMonitorable> monitors = new ConcurrentHashMap<String, HealthMonitorable>();

    @Override
    public void addHealthMonitor(HealthMonitorable monitor) {
        monitors.put(monitor.id(), monitor);
    }

    @Override
    public void removeHealthMonitor(String id) {
        monitors.remove(id);
    }

    public Collection<HealthMonitorable> monitors() {
        return new ArrayList<HealthMonitorable>(monitors.values());
    }
}
