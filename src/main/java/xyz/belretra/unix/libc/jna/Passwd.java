/*
 * Maps the C struct passwd for JNA, so a libc user lookup can be read as Java fields.
 */
package xyz.belretra.unix.libc.jna;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * Мэпинг struct passwd
 */
public class Passwd extends Structure {
    public String pw_name;
    public String pw_passwd;
    public int pw_uid;
    public int pw_gid;
    public String pw_gecos;
    public String pw_dir;
    public String pw_shell;
    /**
     * JNA lays fields out in this order, so it must follow the C struct.
     */
    @Override
    protected List getFieldOrder(){
        return Arrays.asList(
            "pw_name", "pw_passwd", "pw_uid", "pw_gid", "pw_gecos", "pw_dir", "pw_shell"
        );
    }
}
