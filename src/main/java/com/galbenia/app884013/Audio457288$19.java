package com.galbenia.app884013;

import android.widget.Toast;

final class Audio457288$19 implements Runnable {
    final Audio457288 owner;

    Audio457288$19(Audio457288 audio457288) {
        owner = audio457288;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Dialog 2 is not shown; duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
