/*
 * Stand-in for the WeChat SDK's WXVideoObject, written from the app's calls.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXVideoObject {

    public String videoUrl;
}
