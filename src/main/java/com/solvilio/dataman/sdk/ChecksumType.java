/*
 * Checksum mode read from a DMCC header: 0 gives NoChecksum, 1 gives XorAtFooter.
 */
package com.solvilio.dataman.sdk;

enum ChecksumType {
    NoChecksum,
    XorAtFooter
}
