/*
 * Checks that Settings falls back for an unknown section id and for a null id; the test needs
 * settings.json on the test classpath.
 */
package com.obvizo.v2.data;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SettingsTest {

    @Test
    public void aSectionOrFieldThatTheFileLacksReadsAsFalseOrNull() {
        assertNull(Settings.getGbsettingsSectionsType("nowhere"));
        assertFalse(Settings.getGbsettingsSectionsDisablenotificationplayer("nowhere"));
        assertNull(Settings.getGbsettingsSectionsType(null));
    }
}
