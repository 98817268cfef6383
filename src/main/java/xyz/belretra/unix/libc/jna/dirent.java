/*
 * Maps glibc's 64-bit struct dirent for JNA, so readdir entries can be read in Java.
 */
package xyz.belretra.unix.libc.jna;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * Мэпинг struct dirent (64-bit glibc)
 */
public class dirent extends Structure {
    public long d_ino;
    public long d_off;
    public short d_reclen;
    public byte d_type;
    /**
     * NUL-terminated file name.
     */
    public byte[] d_name = new byte[256];
    @Override
    protected List getFieldOrder(){
        return Arrays.asList(
            "d_ino", "d_off", "d_reclen", "d_type", "d_name"
        );
    }
}
