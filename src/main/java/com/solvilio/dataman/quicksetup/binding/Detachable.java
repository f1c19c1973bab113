/*
 * Lets an owner release a binding's registered listeners through a single call.
 */
package com.solvilio.dataman.quicksetup.binding;

public interface Detachable {
    void detach();
}
