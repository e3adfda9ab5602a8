package com.lormelin.badshahnewsongs;

final class Audio353609$19 implements Runnable {

    final Audio353609 activity;

    Audio353609$19(Audio353609 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Ends the pending track-info lookup with only a toast. No info dialog is shown.
        activity.removeDialog(3);
        android.widget.Toast.makeText(activity, R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
    }

}
