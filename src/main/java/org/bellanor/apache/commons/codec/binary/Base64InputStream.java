package org.bellanor.apache.commons.codec.binary;

import java.io.InputStream;

/**
 * Provides Base64 encoding and decoding as a streaming operation.
 */
public class Base64InputStream extends BaseNCodecInputStream {

    /**
     * Creates a Base64InputStream such that all data read is Base64-decoded from the original input stream.
     *
     * @param in
     *            InputStream to wrap.
     */
    public Base64InputStream(final InputStream in){
        // Decodes by default, the reverse of Base64OutputStream's one-argument constructor, which
        // encodes.
        this(in, false);
    }

    /**
     * Creates a Base64InputStream such that all data read is either Base64-encoded or Base64-decoded from the original input stream, depending on the value of
     * <code>doEncode</code>.
     *
     * @param in
     *            InputStream to wrap.
     * @param doEncode
     *            true if we should encode all data read from us, false if we should decode.
     */
    public Base64InputStream(final InputStream in, final boolean doEncode){
        // false selects the standard alphabet rather than the URL-safe one. Each stream gets its
        // own Base64 instance.
        super(in, new Base64(false), doEncode);
    }

    /**
     * Creates a Base64InputStream such that all data read is either Base64-encoded or Base64-decoded from the original input stream, depending on the value of
     * <code>doEncode</code>.
     * <p>
     * The {@link Base64} object used internally is configured by the given <code>lineLength</code> and <code>lineSeparator</code> parameters.
     *
     * @param in
     *            InputStream to wrap.
     * @param doEncode
     *            true if we should encode all data read from us, false if we should decode.
     * @param lineLength
     *            line length of the encoded data.
     * @param lineSeparator
     *            separator appended to each line of encoded data.
     */
    public Base64InputStream(final InputStream in, final boolean doEncode, final int lineLength, final byte[] lineSeparator){
        // lineLength and lineSeparator shape only the encoded output. A lineLength of zero or less
        // gives one unbroken line.
        super(in, new Base64(lineLength, lineSeparator), doEncode);
    }
}
