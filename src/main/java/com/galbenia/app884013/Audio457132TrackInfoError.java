/*
 * Failure path of the Audio457132 track-info lookup: it removes dialog 3 and shows a long toast
 * instead of the details dialog.
 */
package com.galbenia.app884013;

import android.widget.Toast;

final class Audio457132TrackInfoError
    implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio457132 outer;

    Audio457132TrackInfoError(Audio457132 audio)
    {
        outer = audio;
    }
}
