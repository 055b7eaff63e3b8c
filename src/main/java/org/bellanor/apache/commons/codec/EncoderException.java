package org.bellanor.apache.commons.codec;

/**
 * Thrown when there is a failure condition during the execution of an Encoder.
 */
public class EncoderException extends Exception{

    /**
     * This constructor keeps only a message and attaches no cause.
     */
    public EncoderException(String message){
        super(message);
    }
}
