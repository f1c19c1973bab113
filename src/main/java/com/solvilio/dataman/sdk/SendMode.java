package com.solvilio.dataman.sdk;

/**
 * Contains values corresponding to DMCC sendModes
 */
enum SendMode {
    Unknown,
    /**
     * The parser maps header flag 0 to DoNotSend and 1 to Send.
     */
    DoNotSend,
    Send
}
