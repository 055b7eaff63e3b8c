/*
 * Delivers delayed retry messages to a StreamingFragment, dropping them when getReference()
 * returns null; message 0 calls share() again.
 */
package com.zenmelix.shou;

import android.os.Message;

import io.vec.util.WeakHandler;

class StreamingHandler extends WeakHandler<StreamingFragment> {
    public StreamingHandler(StreamingFragment target) {super(target);}

    @Override
    public void handleMessage(Message msg) {
        StreamingFragment fragment = getReference();
        if (fragment != null) {
            switch (msg.what) {
                case 0:
                    fragment.share();
                    break;
            }
        }
    }
}
