/*
 * Runnable that drops the player's loading dialog and shows a long toast saying the track info
 * could not be fetched.
 */
package com.MiraLor.Camilo_Echeverry.bestsong;

import android.widget.Toast;

final class TrackInfoErrorToast
    implements Runnable
{

    TrackInfoErrorToast(Audioplayer_1587457692_25a19c8bf4 player)
    {
        this.player = player;
    }

    @Override
    public final void run()
    {
        // The loading dialog is removed first.
        player.removeDialog(Audioplayer_1587457692_25a19c8bf4.DIALOG_LOADING);
        // The player itself serves as the toast's Context.
        Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audioplayer_1587457692_25a19c8bf4 player;
}
