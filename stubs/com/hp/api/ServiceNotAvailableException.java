// Stand-in for the SDN controller's ServiceNotAvailableException (the controller is not available).
package com.hp.api;

public class ServiceNotAvailableException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ServiceNotAvailableException(String message) {
        super(message);
    }
}
