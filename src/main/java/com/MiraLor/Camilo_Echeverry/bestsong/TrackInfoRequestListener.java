package com.MiraLor.Camilo_Echeverry.bestsong;

final class TrackInfoRequestListener
    implements TrackRequest.Listener
{

    TrackInfoRequestListener(Audioplayer_1587457692_25a19c8bf4 player, AudioItem item)
    {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onResponse(TrackResponse response)
    {
        // Passes the response on together with the item captured when the request was made.
        Audioplayer_1587457692_25a19c8bf4.onTrackResponse(player, item, response);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 record the message on the player. Any other code is ignored.
        switch (i)
        {
        default:
            return;

        case -3:
        case -1:
            break;
        }
        player.errorMessage = s;
    }

    final Audioplayer_1587457692_25a19c8bf4 player;
    final AudioItem item;
}
