package com.solvilio.dataman.sdk;

import com.solvilio.dataman.sdk.error.LoginFailedException;
import com.solvilio.dataman.sdk.error.ProtocolException;

import java.io.IOException;
import java.util.Date;

/**
 * In BaseConnector, read may return fewer bytes than len, with 0 or -1 when nothing arrives.
 * disconnect returns false when not connected, and a connect timeout of 0 means no limit.
 */
interface Connector {
    /**
     * Connects to device using specified username, password and timeout.
     * @param username Device username
     * @param password Device password
     * @param timeout Timeout in millisecond.
     */
    void connect(String username, String password, int timeout)
            throws LoginFailedException, ProtocolException, IOException;

    /**
     * Disconnects from device.
     */
    boolean disconnect();

    /**
     * Gets logging feature used for debugging
     * @return Logger instance
     */
    Logger getLogger();

    /**
     * Writes specified buffer to data stream.
     * @param buffer Data buffer
     * @param offset Beginning offset of data that will get sent
     * @param len Number of bytes to be sent
     * @return True when write succeeded, false otherwise
     */
    boolean write(byte[] buffer, int offset, int len);

    /**
     * Reads to specified buffer from data stream.
     * @param buffer Buffer to store received data
     * @param offset Beginning offset of data that will get filled
     * @param len Number of bytes to read
     * @return Number of bytes received
     */
    int read(byte[] buffer, int offset, int len);

    /**
     * Gets last activity timestamp
     * @return Last activity timestamp
     */
    Date getLastActive();
}
