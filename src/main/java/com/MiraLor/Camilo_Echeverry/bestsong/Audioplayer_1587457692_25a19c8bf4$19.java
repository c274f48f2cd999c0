package com.MiraLor.Camilo_Echeverry.bestsong;

import android.widget.Toast;

final class Audioplayer_1587457692_25a19c8bf4$19
    implements Runnable
{

    Audioplayer_1587457692_25a19c8bf4$19(Audioplayer_1587457692_25a19c8bf4 audioplayer_1587457692_25a19c8bf4)
    {
        this.player = audioplayer_1587457692_25a19c8bf4;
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
