// Stand-in for the SDN controller's HealthService (the controller is not available).
package com.hp.sdn.adm.app;

public interface HealthService {
    void addHealthMonitor(HealthMonitorable monitor);

    void removeHealthMonitor(String id);
}
