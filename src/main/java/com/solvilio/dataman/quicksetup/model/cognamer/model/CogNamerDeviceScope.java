/*
 * Lists the reach a discovered device can be given, set once when the device is built.
 */
package com.solvilio.dataman.quicksetup.model.cognamer.model;

public enum CogNamerDeviceScope {
    Unknown,
    SubnetLocal,
    RemoteSubnet,
    LinkLocal
}
