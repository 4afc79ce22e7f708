/*
 * Player request that sets the volume to a value fixed at construction. Unlike the other player
 * tasks, a missing player is an error: both a collected player and a false result from setVolume
 * throw "Failed to change volume".
 */
package com.pribenix.akconnect.local.tasks;

import com.pribenix.akconnect.local.player.PlaybackController;
import com.pribenix.akconnect.model.request.Callback2;

/**
 * Changes player volume
 */
public class SetVolumeTask extends PlayerTask {

    private final int volume;

    public SetVolumeTask(PlaybackController player, int volume, Callback2<Void> callback) {
        super(player, callback);
        this.volume = volume;
    }

    public Void setVolume() throws Exception {
        if ((getPlayer() == null) || !getPlayer().setVolume(volume)) {
            throw new Exception("Failed to change volume");
        }
        return null;
    }

    @Override
    public Object call() throws Exception {
        return setVolume();
    }

}
