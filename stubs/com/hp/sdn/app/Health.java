// Stand-in for the SDN controller's Health (the controller is not available).
package com.hp.sdn.app;

public final class Health {
    private final boolean healthy;
    private final String message;

    private Health(boolean healthy, String message) {
        this.healthy = healthy;
        this.message = message;
    }

    public static Health critical(String message) {
        return new Health(false, message);
    }

    public static Health healthy() {
        return new Health(true, null);
    }

    public boolean isHealthy() {
        return healthy;
    }

    @Override
    public String toString() {
        return healthy ? "HEALTHY" : "CRITICAL: " + message;
    }
}
