package com.obvizo.v2.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SettingsTest {

    @Test
    public void aSectionOrFieldThatTheFileLacksReadsAsFalseOrNull() {
        assertEquals(SettingsConstants.ModuleType.LIVE, Settings.getGbsettingsSectionsType("radio"));
        assertTrue(Settings.getGbsettingsSectionsLivenobufferwhenstopped("radio"));
        assertFalse(Settings.getGbsettingsSectionsLivenobufferwhenstopped("podcasts"));
        assertFalse(Settings.getGbsettingsSectionsDisablenotificationplayer("podcasts"));
        assertNull(Settings.getGbsettingsSectionsType("nowhere"));
        assertFalse(Settings.getGbsettingsSectionsDisablenotificationplayer("nowhere"));
        assertNull(Settings.getGbsettingsSectionsType(null));
    }
}
