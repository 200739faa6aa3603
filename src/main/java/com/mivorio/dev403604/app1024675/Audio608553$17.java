package com.mivorio.dev403604.app1024675;

final class Audio608553$17 implements TrackInfoListener {
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed and the task cleared before the info fields are filled and dialog 2
        // is shown.
        audio.removeDialog(3);
        Audio608553.clearTrackInfoTask(audio);
        audio.infoTitle = audioItem.title;
        // Without track info, only the item's title and description are shown and artist, album
        // and year are blank. Genre is always blank.
        if (trackInfo != null) {
            audio.infoArtist = trackInfo.artist;
            audio.infoAlbum = trackInfo.album;
            audio.infoYear = trackInfo.year;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        audio.infoGenre = "";
        audio.infoDescription = audioItem.description;
        Audio608553.updateTrackInfoText(audio);
        audio.showingTrackInfo = true;
        Audio608553.refreshViews(audio);
        audio.showDialog(2);
    }

    Audio608553$17(final Audio608553 pAudio,
                   final AudioItem pAudioItem) {
        audio = pAudio;
        audioItem = pAudioItem;
    }

    private final Audio608553 audio;
    private final AudioItem audioItem;
}
