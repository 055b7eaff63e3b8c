/*
 * Gives every native-backed class one shared entry point for loading the library named "ngl".
 */
package io.vec.ngl;

/**
 * Loads the native part of NGL (libngl.so). Every class with native methods calls this from its
 * static initialiser; loading an already loaded library again does nothing.
 */
public class NGL {

    public static void loadLibrary() {
        System.loadLibrary("ngl");
    }
}
