/*
 * Runnable posted when a track info fetch fails; the activity it holds owns the dialog and also
 * serves as the Context for the toast.
 */
package com.galbenia.app884013;

import android.widget.Toast;

final class Audio456986TrackInfoError
  implements Runnable
{
  final Audio456986 audio;

  Audio456986TrackInfoError(Audio456986 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    // Removes dialog 3 before showing a long toast.
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
