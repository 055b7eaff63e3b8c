/*
 * Plain model of one live server as the server list or lookup returns it.
 */
package com.zenmelix.shou.api.model;

/**
 * A live ingest server. address is the URL prefix a video id is appended to; region is the key
 * the server is looked up by.
 */
public class Server {
    public String address;
    public String label;
    public String region;

    public Server() {
    }
}
