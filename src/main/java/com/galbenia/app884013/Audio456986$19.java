package com.galbenia.app884013;

import android.widget.Toast;

final class Audio456986$19
  implements Runnable
{
  final Audio456986 audio;

  Audio456986$19(Audio456986 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    // Removes dialog 3 before showing a long toast.
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
