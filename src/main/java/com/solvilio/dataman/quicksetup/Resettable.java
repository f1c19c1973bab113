/*
 * Marks objects that can be returned to a starting state through reset().
 */
package com.solvilio.dataman.quicksetup;

public interface Resettable {
    void reset();
}
