package com.lormelin.badshahnewsongs;

import android.widget.Toast;

final class Audio353606ErrorRunnable implements Runnable {
  final Audio353606 owner;

  Audio353606ErrorRunnable(final Audio353606 owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    // Dialog 3 is closed, but unlike the other handlers the refresh spinner is left running.
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

}
