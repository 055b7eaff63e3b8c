/*
 * Checked exception that carries only a message string.
 */
package org.bellanor.apache.commons.codec;

public class DecoderException extends Exception{

    public DecoderException(String message){
        super(message);
    }
}
