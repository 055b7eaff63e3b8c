/*
 * Event carrying one change to the profile of the user named by userId. Its two constructors fill
 * either the count or the profile text and avatar, leaving the other fields null or 0.
 */
package com.zenmelix.shou.event;

import com.zenmelix.shou.api.model.Image;

/**
 * Event telling that a user's profile changed. type 0, 1 and 2 carry a new count of videos,
 * following and followers; type 3 carries the new username, display name, biography and avatar.
 */
public class ProfileChangedEvent {
    public String userId;
    public int type;
    public int count;
    public String username;
    public String displayName;
    public String biography;
    public Image avatar;

    /**
     * For the count types; the profile fields stay null.
     */
    public ProfileChangedEvent(String userId, int type, int count) {
        this.userId = userId;
        this.type = type;
        this.count = count;
    }

    /**
     * For the profile type; count stays 0.
     */
    public ProfileChangedEvent(String userId, int type, String username, String displayName,
                               String biography, Image avatar) {
        this.userId = userId;
        this.type = type;
        this.username = username;
        this.displayName = displayName;
        this.biography = biography;
        this.avatar = avatar;
    }
}
