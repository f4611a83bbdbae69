package com.galbenia.app884013;

import android.widget.Toast;

final class Audio456928$19
  implements Runnable
{
  final Audio456928 this$0;

  Audio456928$19(Audio456928 audio)
  {
    this.this$0 = audio;
  }

  @Override
  public final void run()
  {
    // Closes dialog 3, then shows a long toast (duration 1).
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
