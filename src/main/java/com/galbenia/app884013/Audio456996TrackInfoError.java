/*
 * Failure path of the Audio456996 track-info lookup; unlike the other paths, it never opens dialog
 * 2.
 */
package com.galbenia.app884013;

import android.widget.Toast;

final class Audio456996TrackInfoError implements Runnable {
    final Audio456996 audio;
    
    Audio456996TrackInfoError(Audio456996 audio456996) {
        audio = audio456996;
    }
    
    @Override
    public final void run() {
        audio.removeDialog(3);
        // Closes dialog 3 and shows a long toast.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
