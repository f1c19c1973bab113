package com.solvilio.dataman.quicksetup.firmware.error;

/**
 * Exception thrown when the list of available firmware cannot be retrieved.
 */
public class FirmwareListException extends Exception {

    /**
     * Instantiates the exception with a message indicating
     * the list of available firmware could not be retrieved.
     */
    public FirmwareListException() {
        // The message is fixed, so callers cannot attach a cause or any detail about the failure.
        super("Cannot get list of available firmware");
    }
}
