/*
 * Runnable on the failure path of the Audio457313 track-info lookup; it never opens dialog 2 and
 * needs outer to be a Context for the toast.
 */
package com.galbenia.app884013;

import android.widget.Toast;

/**
 * Closes the progress dialog and tells the user that no track info could be obtained.
 */
final class Audio457313TrackInfoError implements Runnable {
    final Audio457313 outer;

    Audio457313TrackInfoError(Audio457313 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // A long toast, so the message stays up longer.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
