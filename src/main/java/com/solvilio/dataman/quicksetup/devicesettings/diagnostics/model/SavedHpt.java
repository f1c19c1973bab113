/*
 * Holds two file names that Gson writes under the keys core0 and core1. There are no getters, so
 * the values are read only by equals, hashCode, toString and serialization.
 */
package com.solvilio.dataman.quicksetup.devicesettings.diagnostics.model;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class SavedHpt {

    @SerializedName("core0") private String savedHpt0File;
    @SerializedName("core1") private String savedHpt1File;

    /**
     * The first argument goes to core0 and the second to core1.
     */
    public SavedHpt(String savedHpt0File, String savedHpt1File) {
        this.savedHpt0File = savedHpt0File;
        this.savedHpt1File = savedHpt1File;
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || SavedHpt.class != o.getClass()) return false;
        SavedHpt savedHpt = (SavedHpt) o;
        // Both names must match, with two nulls counting as equal.
        return Objects.equals(savedHpt0File, savedHpt.savedHpt0File) && Objects.equals(savedHpt1File, savedHpt.savedHpt1File);
    }

    @Override public int hashCode() {
        return Objects.hash(savedHpt0File, savedHpt1File);
    }

    @Override public String toString() {
        return "SavedHpt{" +
                "savedHpt1File='" + savedHpt0File + '\'' +
                ", savedHpt2File='" + savedHpt1File + '\'' +
                '}';
    }
}
