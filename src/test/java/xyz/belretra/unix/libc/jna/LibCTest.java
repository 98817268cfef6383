/*
 * Calls the JNA LibC binding directly. It walks a folder with opendir, readdir and closedir, and
 * checks that errno keeps the result of the last call and what strerror returns. It also compares
 * getpriority, the scheduler calls and sysconf with Process and ResourcesInfo.
 */
package xyz.belretra.unix.libc.jna;

import static org.junit.Assert.*;

import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.io.File;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import xyz.belretra.unix.libc.ResourcesInfo;
import xyz.belretra.unix.linux.Process;

public class LibCTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void listsFolderThroughDirent() throws Exception {
        tmp.newFile("a");
        tmp.newFolder("b");
        Pointer dir = LibC.opendir(tmp.getRoot().getPath());
        assertNotNull(dir);
        Set<String> names = new TreeSet<String>();
        // readdir returns null at the end of the folder, which ends the loop.
        for( dirent entry = LibC.readdir(dir); entry!=null; entry = LibC.readdir(dir) ){
            names.add(Native.toString(entry.d_name));
        }
        assertEquals(0, LibC.closedir(dir));
        // The raw calls include "." and "..", unlike UnixFileIO.readdir.
        assertEquals(Set.of(".", "..", "a", "b"), names);
    }

    @Test
    public void keepsErrnoOfTheLastCall() {
        LibC.setErrno(0);
        assertEquals(0, LibC.errno());
        assertEquals(-1, LibC.rmdir(tmp.getRoot()+"/missing"));
        assertEquals(2, LibC.errno()); // ENOENT
        assertEquals("No such file or directory", LibC.strerror(2));
    }

    @Test
    public void readsSchedulingAndSystemSettings() {
        // getpriority can return -1 as a real value, so errno is cleared first and checked
        // afterwards to detect failure.
        LibC.setErrno(0);
        int nice = LibC.getpriority(0 /* PRIO_PROCESS */, 0);
        assertEquals(0, LibC.errno());
        // The nice value is compared with the calling thread's own /proc entry.
        assertEquals(Process.createFrom(new File("/proc/thread-self")).getNice(), nice);

        assertEquals(0 /* SCHED_OTHER */, LibC.sched_getscheduler(0));
        sched_param param = new sched_param();
        // Preset to -1 so that a call that does not fill the struct fails the check.
        param.sched_priority = -1;
        assertEquals(0, LibC.sched_getparam(0, param));
        assertEquals(0, param.sched_priority);

        assertEquals(ResourcesInfo.getPageSize(), LibC.sysconf(30 /* _SC_PAGESIZE */));
    }
}
