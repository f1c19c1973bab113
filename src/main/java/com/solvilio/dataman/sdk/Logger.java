package com.solvilio.dataman.sdk;

/**
 * Interface for connection traffic logger.
 */
public interface Logger {
    /**
     * Gets whether traffic logging is enabled.
     *
     * @return True when enabled
     */
    boolean isEnabled();

    /**
     * Gets new sequence serial which will be assigned to next transaction.
     *
     * @return Next sequence serial number
     */
    int nextSequence();

    /**
     * Writes text to logger.
     *
     * @param relatedInstance Name of related instance that sent the command
     * @param text Text to be logged
     */
    void logMessage(String relatedInstance, String text);

    /**
     * Writes exception to logger.
     *
     * @param relatedInstance Name of related instance that sent the command
     * @param text Text to be logged
     * @param ex Exception to be logged
     */
    void logError(String relatedInstance, String text, Exception ex);

    /**
     * Writes bytes to logger.
     *
     * @param sequenceSerial Serial number of connection command
     * @param incoming Incoming or outgoing
     * @param dataBuffer Data buffer to be logged
     * @param offset Beginning offset of data that will get logged
     * @param count Number of bytes to be logged
     */
    void logData(int sequenceSerial, boolean incoming, byte[] dataBuffer, int offset, int count);
}
