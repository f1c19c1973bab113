/*
 * Assigns HistoryFragment's two @Inject fields from the given sources, one static setter per
 * field. This works because both fields are package-private.
 */
package com.solvilio.dataman.quicksetup.history2;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solvilio.dataman.quicksetup.history.HistoryStore;

public final class HistoryFragmentInjector {

  public static void setBroadcastManager(HistoryFragment target, LocalBroadcastManager source) {
    target.broadcastManager = source;
  }

  public static void setRepository(HistoryFragment target, HistoryStore source) {
    target.repository = source;
  }
}
