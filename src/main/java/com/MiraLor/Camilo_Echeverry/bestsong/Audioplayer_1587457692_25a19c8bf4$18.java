package com.MiraLor.Camilo_Echeverry.bestsong;

final class Audioplayer_1587457692_25a19c8bf4$18
    implements Runnable
{

    Audioplayer_1587457692_25a19c8bf4$18(Audioplayer_1587457692_25a19c8bf4 audioplayer_1587457692_25a19c8bf4, AudioItem audioitem)
    {
        player = audioplayer_1587457692_25a19c8bf4;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Fallback used when no track info is available. Only the title and description come from
        // the item, and the other info fields are cleared to empty strings.
        player.removeDialog(3);
        Audioplayer_1587457692_25a19c8bf4.access$5300(player);
        Audioplayer_1587457692_25a19c8bf4.access$5500(player);
        player.infoTitle = item.title;
        player.infoArtist = "";
        player.infoAlbum = "";
        player.infoYear = "";
        player.infoComment = "";
        player.infoDescription = item.description;
        Audioplayer_1587457692_25a19c8bf4.access$5100(player);
        player.infoDialogShown = true;
        player.showDialog(2);
    }

    final Audioplayer_1587457692_25a19c8bf4 player;
    final AudioItem item;
}
