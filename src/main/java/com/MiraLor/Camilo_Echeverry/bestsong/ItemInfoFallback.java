/*
 * Shows the info dialog using only the item's own title and description, with the other info
 * fields set to empty strings. It first removes the loading dialog, clears the track request and
 * removes any old info dialog.
 */
package com.MiraLor.Camilo_Echeverry.bestsong;

final class ItemInfoFallback
    implements Runnable
{

    ItemInfoFallback(Audioplayer_1587457692_25a19c8bf4 player, AudioItem item)
    {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run()
    {
        player.removeDialog(Audioplayer_1587457692_25a19c8bf4.DIALOG_LOADING);
        Audioplayer_1587457692_25a19c8bf4.clearTrackRequest(player);
        Audioplayer_1587457692_25a19c8bf4.removeInfoDialog(player);
        player.infoTitle = item.title;
        player.infoArtist = "";
        player.infoAlbum = "";
        player.infoYear = "";
        player.infoComment = "";
        player.infoDescription = item.description;
        Audioplayer_1587457692_25a19c8bf4.composeInfoText(player);
        // The flag is set before showDialog, so the dialog's creation sees it as shown.
        player.infoDialogShown = true;
        player.showDialog(Audioplayer_1587457692_25a19c8bf4.DIALOG_INFO);
    }

    final Audioplayer_1587457692_25a19c8bf4 player;
    final AudioItem item;
}
