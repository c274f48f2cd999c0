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
        // Dialog 3 is removed first. A duration of 1 is Toast.LENGTH_LONG.
        player.removeDialog(3);
        Toast.makeText(this.player, R.string.unable_to_get_track_info, 1).show();
    }

    final Audioplayer_1587457692_25a19c8bf4 player;
}
