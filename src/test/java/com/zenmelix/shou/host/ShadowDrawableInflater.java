/*
 * A Robolectric shadow that replaces DrawableInflater.inflateFromClass: the class named in the XML
 * is loaded through the class loader that loaded Drawable, then built with its public no-argument
 * constructor.
 */
package com.zenmelix.shou.host;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableInflater;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host fix for Robolectric: AppCompat's TintResources is built with the Resources constructor that
 * takes the system class loader, which on the JVM holds an uninstrumented copy of Android. A
 * drawable that XML names by class (the Material progress spinner) is loaded here from the
 * sandbox's Android instead, as a device's system class loader gives the one framework.
 */
@Implements(value = DrawableInflater.class, isInAndroidSdk = false)
public class ShadowDrawableInflater {

    @Implementation
    protected Drawable inflateFromClass(String className) throws ReflectiveOperationException {
        // A missing class or constructor surfaces as a ReflectiveOperationException to the caller;
        // a class that isn't a Drawable throws ClassCastException.
        return (Drawable) Drawable.class.getClassLoader().loadClass(className).getConstructor().newInstance();
    }
}
