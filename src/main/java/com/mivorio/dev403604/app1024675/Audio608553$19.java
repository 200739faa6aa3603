package com.mivorio.dev403604.app1024675;

import android.widget.Toast;

final class Audio608553$19 implements Runnable {
    public final void run() {
        audio.removeDialog(3);
        // Toast duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    Audio608553$19(final Audio608553 pAudio) {
        audio = pAudio;
    }

    private final Audio608553 audio;
}
