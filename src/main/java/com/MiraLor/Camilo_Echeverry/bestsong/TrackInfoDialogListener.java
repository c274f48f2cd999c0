package com.MiraLor.Camilo_Echeverry.bestsong;

final class TrackInfoDialogListener
    implements TrackInfoListener
{

    TrackInfoDialogListener(Audioplayer_1587457692_25a19c8bf4 player, AudioItem item)
    {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // The loading dialog is removed before the info dialog is shown. When info is null, artist,
        // album and year are set to empty strings rather than null.
        player.removeDialog(Audioplayer_1587457692_25a19c8bf4.DIALOG_LOADING);
        Audioplayer_1587457692_25a19c8bf4.clearTrackRequest(player);
        player.infoTitle = item.title;
        if (info != null)
        {
            player.infoArtist = info.artist;
            player.infoAlbum = info.album;
            player.infoYear = info.year;
        } else
        {
            player.infoArtist = "";
            player.infoAlbum = "";
            player.infoYear = "";
        }
        player.infoComment = "";
        player.infoDescription = item.description;
        Audioplayer_1587457692_25a19c8bf4.composeInfoText(player);
        // The flag is set before the info dialog is shown.
        player.infoDialogShown = true;
        Audioplayer_1587457692_25a19c8bf4.removeInfoDialog(player);
        player.showDialog(Audioplayer_1587457692_25a19c8bf4.DIALOG_INFO);
    }

    final Audioplayer_1587457692_25a19c8bf4 player;
    final AudioItem item;
}
