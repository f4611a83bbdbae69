/*
 * Runnable for the case where track info could not be obtained: it dismisses dialog 3 and tells
 * the user so.
 */
package com.galbenia.app884013;

import android.widget.Toast;

final class Audio456928TrackInfoError
  implements Runnable
{
  final Audio456928 audio;

  Audio456928TrackInfoError(Audio456928 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    // Closes dialog 3, then shows a long toast.
    this.audio.removeDialog(3);
    // The Audio456928 instance serves as the Context for the toast.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
