package com.mivorio.dev403604.app1024675;

final class Audio608553$16 implements PlaylistTask.PlaylistCallback {
    @Override
    public final void onResult(final PlaylistResult result) {
        audio.onPlaylistResult(item, result);
    }

    @Override
    public final void onError(final String error,
                              final int code) {
        // Only error codes -3 and -1 store a message on the activity; any other code is ignored.
        if (code == -3 || code == -1) {
            audio.playlistErrorMessage = error;
        }
    }

    Audio608553$16(final Audio608553 pAudio,
                   final AudioItem pAudioItem) {
        audio = pAudio;
        item = pAudioItem;
    }

    private final Audio608553 audio;
    private final AudioItem item;
}
