package com.galbenia.app884013;

import android.widget.Toast;

final class Audio456996$19 implements Runnable {
    final Audio456996 this$0;
    
    Audio456996$19(Audio456996 audio456996) {
        super();
        this$0 = audio456996;
    }
    
    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Closes dialog 3 and shows a long toast (1 is Toast.LENGTH_LONG).
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
