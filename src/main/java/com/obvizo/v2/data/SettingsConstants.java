/*
 * Holds the section-type enum that Settings reads from each section's type field.
 */
package com.obvizo.v2.data;

public final class SettingsConstants {

    /** The section types that the settings file names. */
    public enum ModuleType {
        LIVE,
        AUDIO
    }

    private SettingsConstants() {
    }
}
