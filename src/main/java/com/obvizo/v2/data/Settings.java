/*
 * Answers per-section questions from the bundled settings.json; each getter fetches the section's
 * JSON object and reads one field. getSection parses the file once, on first use, under the class
 * lock, and keeps only gbsettings.sections. A read or parse failure throws IllegalStateException
 * and leaves sSections null, so the next call reads the file again.
 */
package com.obvizo.v2.data;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * The app's settings, read from the settings.json that ships with the app. A section or field
 * that the file lacks reads as false or null.
 */
public final class Settings {

    private static JSONObject sSections;

    private Settings() {
    }

    public static boolean getGbsettingsSectionsDisablenotificationplayer(String sectionId) {
        JSONObject section = getSection(sectionId);
        return section != null && section.optBoolean("disableNotificationPlayer");
    }

    public static boolean getGbsettingsSectionsLivenobufferwhenstopped(String sectionId) {
        JSONObject section = getSection(sectionId);
        return section != null && section.optBoolean("liveNoBufferWhenStopped");
    }

    public static SettingsConstants.ModuleType getGbsettingsSectionsType(String sectionId) {
        JSONObject section = getSection(sectionId);
        if (section == null || !section.has("type")) {
            return null;
        }
        // valueOf throws IllegalArgumentException for a type that ModuleType does not name.
        return SettingsConstants.ModuleType.valueOf(section.optString("type"));
    }

    private static synchronized JSONObject getSection(String sectionId) {
        if (sSections == null) {
            try (InputStream in = Settings.class.getResourceAsStream("/settings.json")) {
                // The "\A" delimiter makes next() return the whole stream as one token.
                String json = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
                sSections = new JSONObject(json).getJSONObject("gbsettings").getJSONObject("sections");
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("settings.json can't be read", e);
            }
        }
        // A missing id gives null, and the tests show that a null id gives null too.
        return sSections.optJSONObject(sectionId);
    }
}
