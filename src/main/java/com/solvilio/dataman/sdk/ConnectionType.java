package com.solvilio.dataman.sdk;

/**
 * Specifies the type of connector that implements the communication
 * channel connection.
 */
public enum ConnectionType {
    /**
     * Each value names the channel a session talks over.
     */
    MX,
    Network,
    PhoneCamera
}
