/*
 * Failure path of the Audio457288 track-info lookup: dialog 3 is removed and the
 * unable_to_get_track_info message appears as a long toast.
 */
package com.galbenia.app884013;

import android.widget.Toast;

final class Audio457288TrackInfoError implements Runnable {
    final Audio457288 owner;

    Audio457288TrackInfoError(Audio457288 audio457288) {
        owner = audio457288;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Dialog 2 is not shown.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
