package org.bellanor.apache.commons.codec;

/**
 * Defines common encoding methods for byte array encoders.
 */
public interface BinaryEncoder extends Encoder {

    /**
     * Encodes a byte[] and return a byte[].
     *
     * @param source
     *            data to encode.
     * @return A byte[] containing the encoded data
     */
    byte[] encode(byte[] source);
}
