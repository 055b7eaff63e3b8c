/*
 * Base Handler that holds its target only through a WeakReference, so queued messages do not keep
 * it alive. getReference returns null once the target is collected, so subclasses must handle
 * null.
 */
package io.vec.util;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

public abstract class WeakHandler<T> extends Handler {
    private WeakReference<T> reference;
    
    public WeakHandler(T reference){
        this.reference = new WeakReference<T>(reference);
    }
    
    public WeakHandler(T reference, Looper looper){
        super(looper);
        this.reference = new WeakReference<T>(reference);
    }
    
    public T getReference(){
        return reference.get();
    }
}
