/*
 * Plain request model for account creation and update, with the device carried as a nested object.
 */
package com.zenmelix.shou.api.model;

/**
 * Request body for creating or updating an account. Null fields are left out of the JSON, so an
 * update changes only the fields that are set.
 */
public class Account {
    public String email;
    public String username;
    public String password;
    public String display_name;
    public String biography;
    public String avatar_base64;
    /**
     * Nested object made from Device's public fields.
     */
    public Device device;

    public Account() {
    }
}
