/*
 * Reads the chosen player type from the app's default shared preferences.
 */
package com.norterio.anittaatencion;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's player settings.
 */
final class PodcastPreferences {

    static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /**
     * The stored player type, STREAM when none is stored.
     */
    static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        // Enum.valueOf throws IllegalArgumentException for a stored name that is not a PlayerType
        // constant, so the key must hold a constant's exact name.
        return PlayerType.valueOf(name);
    }
}
