package com.galbenia.app884013;

import android.widget.Toast;

/**
 * Closes the progress dialog and tells the user that no track info could be obtained.
 */
final class Audio457313$19 implements Runnable {
    final Audio457313 outer;

    Audio457313$19(Audio457313 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // The duration 1 equals Toast.LENGTH_LONG, so the message stays up longer.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
