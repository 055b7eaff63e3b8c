/*
 * Chat message model whose public fields map to stored keys; id is transient so it is left out of
 * serialization, and equality compares only ids.
 */
package com.zenmelix.shou.msg;

import com.firebase.client.ServerValue;

import java.util.Map;

public class Msg {
    public transient String id;
    public String user_id;
    public String user_name;
    public String user_web_url;
    public String user_avatar_url;
    public String text;
    public Long created_at;
    public String platform;

    /**
     * Serializers that read this getter write the server-timestamp placeholder, not the stored
     * created_at value.
     */
    public Map<String, String> getCreated_at() {
        return ServerValue.TIMESTAMP;
    }

    public void setCreated_at(Long timestamp) {
        this.created_at = timestamp;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) return false;
        // A message with a null id equals nothing, not even itself.
        return id != null && id.equals(((Msg) o).id);
    }
}
