package com.solvilio.dataman.sdk;

/**
 * Specifies the possible connection states.
 */
public enum ConnectionState {
    /**
     * Connecting and Disconnecting lie between the two settled states.
     */
    Disconnected,
    Connecting,
    Connected,
    Disconnecting
}
