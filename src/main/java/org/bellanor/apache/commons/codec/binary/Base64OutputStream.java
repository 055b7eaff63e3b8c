/*
 * Wraps an OutputStream and passes written bytes through a Base64 codec, which either encodes or
 * decodes them according to doEncode.
 */
package org.bellanor.apache.commons.codec.binary;

import java.io.OutputStream;

/**
 * Provides Base64 encoding and decoding in a streaming fashion.
 */
public class Base64OutputStream extends BaseNCodecOutputStream {

    /**
     * Defaults to encoding, while Base64InputStream's one-argument constructor defaults to
     * decoding.
     */
    public Base64OutputStream(final OutputStream out){
        this(out, true);
    }

    public Base64OutputStream(final OutputStream out, final boolean doEncode){
        super(out, new Base64(false), doEncode);
    }

    public Base64OutputStream(final OutputStream out, final boolean doEncode, final int lineLength, final byte[] lineSeparator){
        super(out, new Base64(lineLength, lineSeparator), doEncode);
    }
}
