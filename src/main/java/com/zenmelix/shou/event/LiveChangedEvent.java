/*
 * Event carrying a channel id and whether that channel is now live.
 */
package com.zenmelix.shou.event;

public class LiveChangedEvent {
    public String channelId;
    public boolean live;

    public LiveChangedEvent(String channelId, boolean live) {
        this.channelId = channelId;
        this.live = live;
    }
}
