package com.lormelin.badshahnewsongs;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast, using the owner as context.
 */
final class Audio353598$19
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio353598$19(Audio353598 audio)
    {
        owner = audio;
    }

    final Audio353598 owner;
}
