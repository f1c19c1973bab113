/*
 * Labels a DMCC message as a command, a response, or Unknown.
 */
package com.solvilio.dataman.sdk;

enum MessageType {
    Unknown,
    Command,
    Response
}
