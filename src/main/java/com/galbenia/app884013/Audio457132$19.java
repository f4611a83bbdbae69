package com.galbenia.app884013;

import android.widget.Toast;

final class TrackInfoErrorRunnable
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

    TrackInfoErrorRunnable(Audio457132 audio)
    {
        outer = audio;
    }
}
