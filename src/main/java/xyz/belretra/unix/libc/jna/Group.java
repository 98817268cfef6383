package xyz.belretra.unix.libc.jna;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * Мэпинг struct group
 */
public class Group extends Structure {
    public String gr_name;
    public String gr_passwd;
    public int gr_gid;
    /**
     * Array of member names, ended by a NULL pointer.
     */
    public Pointer gr_mem;
    @Override
    protected List getFieldOrder(){
        return Arrays.asList(
            "gr_name", "gr_passwd", "gr_gid", "gr_mem"
        );
    }
}
