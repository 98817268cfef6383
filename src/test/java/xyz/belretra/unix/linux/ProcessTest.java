package xyz.belretra.unix.linux;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.nio.channels.Pipe;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import xyz.belretra.unix.libc.ProcessInfo;

public class ProcessTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readsChildProcess() throws Exception {
        ProcessBuilder builder = new ProcessBuilder("sleep", "60").directory(tmp.getRoot());
        builder.environment().put("UNIX_TEST_VAR", "a=b");
        java.lang.Process child = builder.start();
        Process proc;
        try{
            proc = Process.createFrom(new File("/proc/"+child.pid()));
            for( int i=0; i<50 && proc.getState()!=Process.State.Sleeping; i++ ){
                Thread.sleep(100);
                assertTrue(proc.refresh());
            }
            assertEquals(child.pid(), proc.getPID());
            assertTrue(proc.getExe(), proc.getExe().endsWith("/sleep"));
            assertEquals("sleep\u000060\u0000", proc.getCommandLine());
            assertEquals("a=b", proc.getEnvironment().get("UNIX_TEST_VAR"));
            assertEquals(ProcessInfo.getPID(), proc.getPPID());
            assertEquals(Process.State.Sleeping, proc.getState());
            assertEquals(tmp.getRoot().getCanonicalPath(), proc.getWorkDirectory());
            assertEquals(ProcessInfo.getUID(), proc.getUID());
        }finally{
            child.destroy();
            child.waitFor();
        }
        assertFalse(proc.refresh());
        assertEquals(ProcessInfo.getPID(), Process.createSelf().getPID());
    }

    @Test
    public void readsStatOfCommandNameWithSpace() throws Exception {
        File link = new File(tmp.getRoot(), "my sleep");
        Files.createSymbolicLink(link.toPath(), Paths.get("/bin/sleep"));
        java.lang.Process child = new ProcessBuilder(link.getPath(), "60").start();
        try{
            Process proc = Process.createFrom(new File("/proc/"+child.pid()));
            for( int i=0; i<50 && proc.getState()!=Process.State.Sleeping; i++ ){
                Thread.sleep(100);
                assertTrue(proc.refresh());
            }
            assertEquals(Process.State.Sleeping, proc.getState());
            assertEquals(1, proc.getNumThreads());
        }finally{
            child.destroy();
            child.waitFor();
        }
    }

    private static Set<Long> pipeInodes(Process proc){
        Set<Long> inodes = new HashSet<Long>();
        for( FileDescriptor fd : proc.getFileDescriptors() ){
            if( fd.isPipe() )inodes.add(fd.getPipeInode());
        }
        return inodes;
    }

    @Test
    public void listsOpenDescriptorsAndFiles() throws Exception {
        File file = tmp.newFile("open");
        Set<Long> pipesBefore = pipeInodes(Process.createSelf());
        Pipe pipe = Pipe.open();
        try( FileInputStream in = new FileInputStream(file) ){
            Process self = Process.createSelf();
            Set<Long> newPipes = pipeInodes(self);
            newPipes.removeAll(pipesBefore);
            assertEquals(1, newPipes.size());

            File[] files = self.getFiles();
            assertTrue(Arrays.asList(files).contains(file.getCanonicalFile()));
            for( File f : files )assertFalse(f.getPath(), f.getPath().startsWith("pipe:"));
        }finally{
            pipe.sink().close();
            pipe.source().close();
        }
    }

    @Test
    public void listsProcessesOwnedByTheList() {
        ProcessList list = new ProcessList();
        list.refresh();
        list.refresh();
        Process self = null;
        for( Process proc : list ){
            assertSame(list, proc.getOwner());
            if( proc.getPID()==ProcessInfo.getPID() )self = proc;
        }
        assertNotNull(self);
        assertEquals(ProcessInfo.getParentPID(), self.getPPID());
    }
}
