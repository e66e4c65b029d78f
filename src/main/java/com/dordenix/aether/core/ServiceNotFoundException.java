package com.dordenix.aether.core;

/**
 * Thrown when attempting to consume a missing service.
 */
public class ServiceNotFoundException extends Exception {

    /**
     * The SDK builds the message as the service name followed by " not found.".
     */
    public ServiceNotFoundException(String message) {
        super(message);
    }

}
