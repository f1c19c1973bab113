/*
 * Incoming is the only constant, so every reported transfer has this direction.
 */
package com.solvilio.dataman.sdk;

/**
 * Direction of a binary transfer reported to a BinaryDataListener.
 */
public enum IncomingEventType {
	Incoming
}
