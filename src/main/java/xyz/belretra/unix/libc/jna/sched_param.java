/*
 * JNA mapping of the C sched_param structure, whose single int field carries a scheduling
 * priority.
 */
package xyz.belretra.unix.libc.jna;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * Мэпинг sched_param
 */
public class sched_param extends Structure {
    public int sched_priority;
    @Override
    protected List getFieldOrder(){
        return Arrays.asList(
            "sched_priority"
        );
    }
}
