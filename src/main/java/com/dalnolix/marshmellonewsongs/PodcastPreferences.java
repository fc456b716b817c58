/*
 * Reads the chosen player type from the app's default shared preferences; the private constructor
 * leaves it a holder of static methods only.
 */
package com.dalnolix.marshmellonewsongs;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The player type stored under PLAYER_TYPE in the default preferences, STREAM when none is.
     */
    @SuppressWarnings("deprecation")
    static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException when the stored string names no PlayerType
        // constant, so anything writing PLAYER_TYPE must store an enum name.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
