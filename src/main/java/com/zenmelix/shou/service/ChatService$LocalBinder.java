package com.zenmelix.shou.service;

import android.os.Binder;

/**
 * local binder class
 */
public class ChatService$LocalBinder extends Binder {
    /**
     * the chat service
     */
    final ChatService service;

    /**
     * @param service the chat service
     */
    public ChatService$LocalBinder(ChatService service) {
        super();
        // Clients bound in the same process get the running instance through getService.
        this.service = service;
    }
    
    /**
     * @return the chat service
     */
    public ChatService getService() {
        return service;
    }
}
