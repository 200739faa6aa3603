package com.mivorio.dev403604.app1024675;

final class Audio608553$18 implements Runnable {
    /**
     * Shows the info dialog with only the item's title and description; every other field is
     * blank.
     */
    public final void run() {
        audio.removeDialog(3);
        Audio608553.clearTrackInfoTask(audio);
        Audio608553.refreshViews(audio);
        audio.infoTitle = audioItem.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoGenre = "";
        audio.infoDescription = audioItem.description;
        Audio608553.updateTrackInfoText(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    Audio608553$18(final Audio608553 pAudio,
                   final AudioItem pAudioItem) {
        audio = pAudio;
        audioItem = pAudioItem;
    }

    private final Audio608553 audio;
    private final AudioItem audioItem;
}
