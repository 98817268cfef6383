package xyz.belretra.unix.libc.jna;

import com.sun.jna.Native;

/**
 * Загрузка LibC через JNA
 */
public class LibCImpl {
    /**
     * Loads the C library ("c", libc.so.6 on Linux) and binds LibCItf to it.
     */
    public static LibCItf get(){
        return Native.loadLibrary("c", LibCItf.class);
    }
}
