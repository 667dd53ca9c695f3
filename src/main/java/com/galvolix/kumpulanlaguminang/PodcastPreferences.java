package com.galvolix.kumpulanlaguminang;

import android.content.Context;

/**
 * Player settings kept in the app's preferences.
 */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The stored player type, STREAM when none is stored.
     */
    static PlayerType getPlayerType(final Context context) {
        final String name = context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
