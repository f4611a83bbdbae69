package com.galbenia.app884013;

import android.widget.Toast;

final class Audio457132$19
    implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio457132 outer;

    Audio457132$19(Audio457132 audio)
    {
        outer = audio;
    }
}
