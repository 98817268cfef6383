/*
 * Exercises UnixFileIO inside a JUnit temporary folder. It covers the working directory, creating,
 * renaming and removing files and folders, symbolic links, umask, chmod and chown, and lstat with
 * FileStatMode. It also checks that a failed call throws StdErr carrying errno and the strerror
 * text.
 */
package xyz.belretra.unix.libc;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UnixFileIOTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * JUnit makes a new test object for each method, so each test has its own instance.
     */
    private final UnixFileIO io = new UnixFileIO();

    @Test
    public void changesWorkingDirectory() throws Exception {
        String old = io.getcwd();
        try{
            io.chdir(tmp.getRoot().getPath());
            // getcwd gives the resolved path, so it is compared with the canonical form of the
            // folder.
            assertEquals(tmp.getRoot().getCanonicalPath(), io.getcwd());
        }finally{
            // Restores the old directory so later tests in the same JVM are not affected.
            io.chdir(old);
        }
        assertEquals(old, io.getcwd());
    }

    @Test
    public void makesRenamesAndRemovesFilesAndFolders() throws Exception {
        String dir = tmp.getRoot()+"/dir";
        io.mkdir(dir, 0755);
        assertTrue(io.exists(dir));
        assertTrue(new File(dir, "a").createNewFile());
        io.rename(dir+"/a", dir+"/b");
        // Only "b" is expected, so readdir leaves out "." and "..".
        assertArrayEquals(new String[]{"b"}, io.readdir(dir));
        io.unlink(dir+"/b");
        io.rmdir(dir);
        assertFalse(io.exists(dir));

        // The directory is already gone, so the second rmdir throws with errno 2 and the strerror
        // text as its message.
        StdErr err = assertThrows(StdErr.class, () -> io.rmdir(dir));
        assertEquals(2, err.getErrno()); // ENOENT
        assertEquals("No such file or directory", err.getMessage());
    }

    @Test
    public void makesAndReadsLinks() {
        String link = tmp.getRoot()+"/link";
        io.symlink("/etc/passwd", link);
        assertEquals("/etc/passwd", io.readlink(link));
        // canonicalizeFileName resolves the link to its target. For a missing path it returns null
        // instead of throwing.
        assertEquals("/etc/passwd", io.canonicalizeFileName(link));
        assertNull(io.canonicalizeFileName(tmp.getRoot()+"/missing"));

        // longer than the first 1024-byte buffer: read again with a larger one
        String longTarget = "/x".repeat(1300);
        io.symlink(longTarget, tmp.getRoot()+"/long");
        assertEquals(longTarget, io.readlink(tmp.getRoot()+"/long"));
        // Read a second time, so that repeated reads of a 2600-byte target must agree.
        assertEquals(longTarget, io.readlink(tmp.getRoot()+"/long"));
    }

    @Test
    public void readsStatusAndChangesPermissions() throws Exception {
        File file = tmp.newFile("f");
        Files.write(file.toPath(), new byte[10]);
        // umask returns the previous mask, so restoring the old mask returns the 077 set just
        // before.
        int old = io.umask(077);
        assertEquals(077, io.umask(old));
        io.chmod(file.getPath(), 0640);
        // Root may give the file any group, so it uses group 1. Other users use their own GID. The
        // owner argument -1 leaves the owner unchanged.
        int gid = ProcessInfo.getUID()==0 ? 1 : ProcessInfo.getGID();
        io.chown(file.getPath(), -1, gid);

        FileStat stat = io.lstat(file.getPath());
        assertEquals(10, stat.getSize());
        // The mode includes the file type bits along with the permission bits.
        assertEquals(FileStatMode.REGULAR_FILE | 0640, stat.getMode());
        assertEquals(ProcessInfo.getUID(), stat.getUID());
        assertEquals(gid, stat.getGID());
        // The inode is checked against NIO's "unix:ino" attribute.
        assertEquals(Files.getAttribute(file.toPath(), "unix:ino"), stat.getINO());
        assertEquals(Files.getLastModifiedTime(file.toPath()).to(TimeUnit.SECONDS), stat.getModifyTime());

        assertTrue(FileStatMode.isUserRead(stat) && FileStatMode.isUserWrite(stat) && FileStatMode.isGroupRead(stat));
        assertFalse(FileStatMode.isUserExec(stat) || FileStatMode.isGroupWrite(stat) || FileStatMode.isGroupExec(stat));
        assertFalse(FileStatMode.isOtherRead(stat) || FileStatMode.isOtherWrite(stat) || FileStatMode.isOtherExec(stat));
        // setFlag adds a bit: 0640|0004 gives 0644. resetFlag clears one: 0640 without 0040 gives
        // 0600.
        assertEquals(0644, FileStatMode.setFlag(0640, FileStatMode.OTHER_READ));
        assertEquals(0600, FileStatMode.resetFlag(0640, FileStatMode.GROUP_READ));
    }

    @Test
    public void tellsFileTypes() throws Exception {
        String link = tmp.getRoot()+"/link";
        io.symlink("/dev/null", link);
        assertEquals(FileStatMode.Type.SymbolicLink, FileStatMode.getType(io.lstat(link)));
        assertEquals(FileStatMode.Type.CharDevice, FileStatMode.getType(io.lstat("/dev/null")));
        assertEquals(FileStatMode.Type.Directory, FileStatMode.getType(io.lstat(tmp.getRoot().getPath())));
        assertEquals(FileStatMode.Type.RegularFile, FileStatMode.getType(io.lstat(tmp.newFile().getPath())));
        // a failed lstat gives a mode of 0
        assertEquals(FileStatMode.Type.Unknow, FileStatMode.getType(io.lstat(tmp.getRoot()+"/missing")));
    }
}
