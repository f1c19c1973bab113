package com.solvilio.dataman.sdk;

/**
 * Represents result of single DMCC.
 */
public class CommandResult {

    //region Private fields

    private String text;
    private int responseId;
    private int commandId;
    private Exception exception;
    private byte[] data;
    private ErrorCode errorCode;

    //endregion

    //region Constructors

    CommandResult(Exception error) {
        // Error result: only the exception is set, so text and data stay null and responseId stays
        // 0.
        exception = error;
    }

    /**
     * Fields are filled through the package setters, and any left unset stay null or 0.
     */
    CommandResult() {

    }

    void setText(String text) {
        this.text = text;
    }

    void setResponseId(int responseId) {
        this.responseId = responseId;
    }

    //endregion

    //region Private properties

    void setElapsedMs(long elapsedMs) {
    }

    void setCommandId(int commandId) {
        this.commandId = commandId;
    }

    void setData(byte[] data) {
        this.data = data;
    }

    void setErrorCode(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    //endregion

    //region Public properties

    /**
     * Id of the command this result answers; -1 for an auto-response.
     */
    int getCommandId() {
        return commandId;
    }

    /**
     * Exception associated with this DMCC
     */
    public Exception getException() {
        return exception;
    }

    /**
     * Result string
     */
    public String getText() {
        return text;
    }

    /**
     * DMCC response id
     */
    public int getResponseId() {
        return responseId;
    }

    /**
     * Gets binary data associated with this DMCC.
     */
    public byte[] getData() {
        // Returns the stored array itself, so changes by the caller show in this result.
        return data;
    }

    /**
     * Error code
     */
    ErrorCode getErrorCode() {
        return errorCode;
    }

    //endregion
}
