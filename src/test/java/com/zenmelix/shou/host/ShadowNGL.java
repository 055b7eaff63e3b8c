/*
 * A shadow for NGL.loadLibrary that loads the native ngl library from a temporary copy. It
 * searches each directory of java.library.path for the platform file name, copies the first match
 * to a fresh temp file deleted at JVM exit, and loads that copy. A static flag stops a second load
 * within one sandbox.
 */
package com.zenmelix.shou.host;

import io.vec.ngl.NGL;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host fix for Robolectric: each sandbox (one per SDK and graphics mode) has its own class loader,
 * and the JVM lets only one class loader load a native library file, so a second sandbox that
 * starts the capture classes failed with "already loaded in another classloader". As each app
 * process on a device loads libngl.so once, each sandbox here loads its own copy of it.
 */
@Implements(value = NGL.class, isInAndroidSdk = false)
public class ShadowNGL {

    /** One per sandbox: the sandbox's class loader loads this class too. */
    private static boolean loaded;

    /**
     * Synchronized on this sandbox's class, so two threads in one sandbox can't both copy and
     * load.
     */
    @Implementation
    protected static synchronized void loadLibrary() throws IOException {
        if (loaded) {
            return;
        }
        String name = System.mapLibraryName("ngl");
        for (String dir : System.getProperty("java.library.path").split(File.pathSeparator)) {
            File library = new File(dir, name);
            if (library.isFile()) {
                // The temp name starts with "sandbox" and ends with the mapped name; a distinct
                // path on each call is what lets the JVM take a second load of the same library.
                File copy = File.createTempFile("sandbox", name);
                copy.deleteOnExit();
                Files.copy(library.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                System.load(copy.getAbsolutePath());
                loaded = true;
                return;
            }
        }
        // Reached when no directory holds the file; loaded stays false, so a later call searches
        // again.
        throw new UnsatisfiedLinkError("no " + name + " in java.library.path");
    }
}
