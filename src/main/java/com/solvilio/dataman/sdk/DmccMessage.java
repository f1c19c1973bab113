/*
 * Holds the fields that the parser pulls out of one DMCC frame: command and response ids, status,
 * text and any binary payload. Ids start at -1, status at NO_ERROR, text empty and binary data as
 * an empty stream, so a frame lacking those header parts still reads sensibly.
 */
package com.solvilio.dataman.sdk;

import java.io.ByteArrayOutputStream;

class DmccMessage {

    private int commandId = -1;
    private int responseId;
    private ErrorCode status;
    private String text;
    private ByteArrayOutputStream binaryData;

    DmccMessage() {
        MessageType messageType = MessageType.Unknown;
        SendMode responseMode = SendMode.Unknown;

        responseId = -1;
        status = ErrorCode.NO_ERROR;
        text = "";
        binaryData = new ByteArrayOutputStream();
    }

    void setMessageType(MessageType messageType) {

    }

    void setResponseMode(SendMode responseMode) {

    }

    void setCommandId(int commandId) {
        this.commandId = commandId;
    }

    int getCommandId() {
        return this.commandId;
    }

    /**
     * Does a linear search of ErrorCode values by number. For example, 101 gives INVALID_COMMAND,
     * while 42 matches no value and gives INVALID_STATUS_CODE.
     */
    void setStatusCode(int statusCode) {
        boolean found = false;
        for (ErrorCode code : ErrorCode.values()) {
            if (code.getCode() == statusCode) {
                status = code;
                found = true;
                break;
            }
        }
        if (!found) {
            status = ErrorCode.INVALID_STATUS_CODE;
        }
    }

    int getResponseId() {
        return this.responseId;
    }

    ErrorCode getStatus() {
        return status;
    }

    void setText(String text) {
        this.text = text;
    }

    void setResponseId(int responseId) {
        this.responseId = responseId;
    }

    ByteArrayOutputStream getBinaryData() {
        return binaryData;
    }

    /**
     * Replaces the stream; the parser does this to presize it when a binary length is known.
     */
    void setBinaryData(ByteArrayOutputStream binaryData) {
        this.binaryData = binaryData;
    }

    String getText() {
        return this.text;
    }
 }
