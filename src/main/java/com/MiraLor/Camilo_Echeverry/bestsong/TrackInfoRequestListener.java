/*
 * Adapts TrackRequest callbacks for the player. A response is forwarded with the item to the
 * player's static handler, and an error is stored as the player's message only for certain codes.
 */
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
        // The item is passed along so the handler knows which track the response belongs to.
        Audioplayer_1587457692_25a19c8bf4.onTrackResponse(player, item, response);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only a connection or status error records the message on the player. Any other code is
        // ignored.
        switch (code)
        {
        default:
            return;

        case TrackRequest.ERROR_STATUS:
        case TrackRequest.ERROR_CONNECTION:
            break;
        }
        player.errorMessage = message;
    }

    final Audioplayer_1587457692_25a19c8bf4 player;
    final AudioItem item;
}
