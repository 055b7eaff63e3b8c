package com.zenmelix.shou.service;

import com.zenmelix.shou.msg.Msg;

/**
 * Receives chat room updates
 */
public interface ChatService$ChatListener {
    /**
     * @param msg the message that was added
     * @param droppedCount the number of messages added beyond the initial count
     */
    public void onMessageAdded(Msg msg, int droppedCount);
    
    /**
     * @param messageCount the number of messages in the room
     */
    public void onCountChanged(int messageCount);
}
