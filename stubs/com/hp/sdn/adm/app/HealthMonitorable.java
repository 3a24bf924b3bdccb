// Stand-in for the SDN controller's HealthMonitorable (the controller is not available).
package com.hp.sdn.adm.app;

import com.hp.sdn.app.Health;

public interface HealthMonitorable {
    String id();

    Health health();
}
