/*
 * Reads the player type setting from the app's default shared preferences and falls back to a
 * fixed default.
 */
package com.ixlerel.dev17601.app613926;

import android.content.Context;
import android.preference.PreferenceManager;

/** Player settings kept in the default SharedPreferences. */
public final class PodcastPreferences {
    /**
     * Preference key; the stored value must be the exact name of a PlayerType constant.
     */
    static final String PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /** The PlayerType named by "player_type"; STREAM when unset or unknown. */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString(PLAYER_TYPE, null);
        if (name != null) {
            // Matching by name() instead of calling valueOf means an unknown stored value falls
            // back to STREAM instead of throwing.
            for (PlayerType type : PlayerType.values()) {
                if (type.name().equals(name)) return type;
            }
        }
        return PlayerType.STREAM;
    }
}
