/*
 * Class loader that wraps the JVM's system loader and refuses only classes whose names begin with
 * android.os.Build, handing every other name to the parent.
 */
package com.zenmelix.shou.host;

/**
 * Host fix for Robolectric, set as the test JVM's system class loader: Android is on the JVM's
 * class path only so that tests compile and JUnit can read them; Robolectric runs the app on its
 * own instrumented copy. Libraries that ask the system class loader whether they run on Android
 * (RxJava's PlatformDependent, Conscrypt) would find the uninstrumented android.os.Build there, whose
 * initializer calls native code, so that class is not found here and they take the JVM's path.
 */
public class HostClassLoader extends ClassLoader {

    public HostClassLoader(ClassLoader parent) {
        super(parent);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // A prefix test, so nested classes such as android.os.Build$VERSION are refused too.
        if (name.startsWith("android.os.Build")) {
            throw new ClassNotFoundException(name);
        }
        return super.loadClass(name, resolve);
    }
}
