/*
 * Wraps libc calls for the working directory, links, removal, directory creation, permissions,
 * ownership, renaming and canonical paths as Java methods that throw StdErr carrying errno and its
 * strerror text on failure. Each native call runs in a block synchronized on LibC.class, the same
 * monitor UserGroupInfo takes, and errno is read right after the failing call while that monitor
 * is still held. The constructor must run first: it sets up the shared static POSIX instance that
 * lstat depends on, and it captures the platform default charset used to decode readlink results.
 * Directory listing and existence checks go through java.io.File instead of libc.
 */
package xyz.belretra.unix.libc;

import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jruby.ext.posix.LinuxLibC;
import org.jruby.ext.posix.POSIX;
import org.jruby.ext.posix.POSIXFactory;
import org.jruby.ext.posix.POSIXHandler;

import xyz.belretra.unix.libc.jna.LibC;

public class UnixFileIO {
    private static void logFine(String message, Object... args){
        Logger.getLogger(UnixFileIO.class.getName()).log(Level.FINE, message, args);
    }
    private static void logFiner(String message, Object... args){
        Logger.getLogger(UnixFileIO.class.getName()).log(Level.FINER, message, args);
    }
    private static void logFinest(String message, Object... args){
        Logger.getLogger(UnixFileIO.class.getName()).log(Level.FINEST, message, args);
    }
    private static void logInfo(String message, Object... args){
        Logger.getLogger(UnixFileIO.class.getName()).log(Level.INFO, message, args);
    }
    private static void logWarning(String message, Object... args){
        Logger.getLogger(UnixFileIO.class.getName()).log(Level.WARNING, message, args);
    }
    private static void logSevere(String message, Object... args){
        Logger.getLogger(UnixFileIO.class.getName()).log(Level.SEVERE, message, args);
    }
    private static void logException(Throwable ex){
        Logger.getLogger(UnixFileIO.class.getName()).log(Level.SEVERE, null, ex);
    }
    
    /**
     * Shared by all instances and created once by initLinuxLibC; only lstat uses it, so lstat
     * depends on a constructor having run at least once.
     */
    private static POSIX posix = null;
    /**
     * Synchronized and guarded by the null check, so concurrent first constructions build the
     * POSIX instance once; every later call returns immediately.
     */
    private synchronized static void initLinuxLibC(){
        if( posix!=null )return;
        
        LinuxLibC libclinux = null;
        POSIXHandler posixHandler = null;
        
        if( libclinux==null ){
            libclinux = Native.loadLibrary("c", LinuxLibC.class);
        }
        
        if( posixHandler==null ){
            // Minimal handler for the POSIX layer: errors and warnings are only printed to
            // standard error, never thrown, and it reports "." as the working directory, an empty
            // environment and the standard Java streams.
            posixHandler = new POSIXHandler() {
                @Override
                public void error(POSIX.ERRORS error, String extraData) {
                    System.err.println("error( "+error+", "+extraData+" )");
                }

                @Override
                public void unimplementedError(String methodName) {
                    System.err.println("unimplementedError( "+methodName+" )");
                }

                @Override
                public void warn(WARNING_ID id, String message, Object... data) {
                    System.err.println("warn( "+id+", "+message+", "+data+" )");
                }

                @Override
                public boolean isVerbose() {
                    return false;
                }

                @Override
                public File getCurrentWorkingDirectory() {
                    return new File(".");
                }

                @Override
                public String[] getEnv() {
                    return new String[]{};
                }

                @Override
                public InputStream getInputStream() {
                    return System.in;
                }

                @Override
                public PrintStream getOutputStream() {
                    return System.out;
                }

                @Override
                public int getPID() {
                    return 2;
                }

                @Override
                public PrintStream getErrorStream() {
                    return System.err;
                }
            };
        }        
                
        posix = POSIXFactory.getPOSIX(posixHandler, true);
    }
    
    /**
     * Lock for every native call in this class; because it is LibC.class itself, it is the same
     * monitor UserGroupInfo uses, so file calls and user or group enumeration through these
     * classes never overlap.
     */
    private static final Object syncObj = LibC.class;
    /**
     * Decodes readlink bytes; set to the platform default charset by the constructor.
     */
    private Charset cs = null;
    
    public UnixFileIO(){
        initLinuxLibC();
        cs = Charset.defaultCharset();
    }
    
    /**
     * get_current_dir_name allocates the absolute path natively, so the finally block frees that
     * buffer whether copying it into a Java string succeeded or threw.
     */
    public String getcwd(){
        String dirName = null;
        int errno = 0;
        String errstr = null;
        synchronized(syncObj){
            Pointer ptr = null;
            try{
                ptr = LibC.get_current_dir_name();
                // A null or zero-address pointer means the call failed, so errno and its text are
                // captured at once, before any other call under the lock can change them.
                if( ptr==null || Pointer.nativeValue(ptr)==0L ){
                    errno = LibC.errno();
                    errstr = LibC.strerror(errno);
                    throw new StdErr(errno, errstr);
                }else{
                    dirName = ptr.getString(0);
                    if( dirName==null ){
                        errno = LibC.errno();
                        errstr = LibC.strerror(errno);
                        throw new StdErr(errno, errstr);
                    }
                }
            }finally{
                // On the failure path ptr is null and nothing is freed.
                if( ptr!=null ){
                    Native.free(Pointer.nativeValue(ptr));
                }
            }
        }
        if( errstr!=null )throw new StdErr(errno, errstr);
        return dirName;
    }
    /**
     * Changes the process-wide working directory, which affects every thread and every relative
     * path later given to the other methods here.
     */
    public void chdir(String dirName){
        if( dirName==null )throw new IllegalArgumentException( "dirName==null" );
        
        int errno = 0;
        String errstr = null;
        synchronized(syncObj){
            int r = LibC.chdir(dirName);
            if( r!=0 ){
                errno = LibC.errno();
                errstr = LibC.strerror(errno);
            }
        }
        if( errstr!=null )throw new StdErr(errno, errstr);        
    }
    
    /**
     * Uses java.io.File rather than libc, so no lock is taken; File.list omits "." and "..", and
     * returns null when path is not a readable directory.
     */
    public String[] readdir(String path){
        if( path==null )throw new IllegalArgumentException( "path==null" );
        File f = new File(path);
        return f.list();
    }
    
    /**
     * Adapter exposing the wrapped stat result through the package's FileStat interface; each
     * getter reads the wrapped object when called, and getMajor and getMinor split the device
     * number passed as an argument rather than one stored here.
     */
    private static class LinuxFileStatImpl implements FileStat{
        private org.jruby.ext.posix.FileStat stat = null;
        public LinuxFileStatImpl(org.jruby.ext.posix.FileStat stat){
            this.stat = stat;
        }
        @Override
        public long getSize() {
            return stat.st_size();
        }
        @Override
        public int getMode() {
            return stat.mode();
        }
        @Override
        public long getINO() {
            return stat.ino();
        }
        @Override
        public int getNlink() {
            return stat.nlink();
        }
        @Override
        public int getUID() {
            return stat.uid();
        }
        @Override
        public int getGID() {
            return stat.gid();
        }
        @Override
        public long getAccessTime() {
            return stat.atime();
        }
        @Override
        public long getModifyTime() {
            return stat.mtime();
        }
        @Override
        public long getCreateTime() {
            return stat.ctime();
        }
        @Override
        public long getBlocks() {
            return stat.blocks();
        }
        @Override
        public long getBlockSize() {
            return stat.blockSize();
        }
        @Override
        public long getDev() {
            return stat.dev();
        }
        @Override
        public long getRDev() {
            return stat.rdev();
        }
        @Override
        public int getMajor(long dev) {
            return stat.major(dev);
        }
        @Override
        public int getMinor(long dev) {
            return stat.minor(dev);
        }
    }
    /**
     * Stats the link itself rather than its target, through the shared POSIX instance; a null
     * result becomes a StdErr built from the POSIX layer's errno and libc's strerror text.
     */
    public FileStat lstat(String filename){
        if( filename==null )throw new IllegalArgumentException( "filename==null" );
        
        org.jruby.ext.posix.FileStat fstat = null;
        
        synchronized(syncObj){
            fstat = posix.lstat(filename);
            if( fstat==null ){
                int errno = posix.errno();
                throw new StdErr(errno, LibC.strerror(errno));
            }else{
                return new LinuxFileStatImpl(fstat);
            }
        }
    }
    
    /**
     * Starting buffer size for readlink; it only grows, and because it is per instance, later
     * calls on the same object start at the largest size already needed.
     */
    private int readlink_buffSize = 1024;
    private final int readlink_buffSize_inc = 1024;
    
    /**
     * readlink writes no terminating NUL and returns the byte count, so the result is decoded from
     * exactly that many bytes.
     */
    public String readlink(String fileName){
        if( fileName==null )throw new IllegalArgumentException( "fileName==null" );
        
        synchronized(syncObj){
            int buffsize = readlink_buffSize;
            ByteBuffer byteBuff;
            int readed = 0;
            while( true ){
                byteBuff = ByteBuffer.allocate(buffsize);
                readed = LibC.readlink(fileName, byteBuff, buffsize);
                if( readed==-1 ){
                    int errno = LibC.errno();
                    String errtext = LibC.strerror(errno);
                    throw new StdErr(errno, errtext);
                }else{
                    // a completely filled buffer may mean the link target was truncated
                    if( readed==buffsize ){
                        // Example: a 1500-byte target first returns 1024 into the 1024-byte
                        // buffer, so the size grows to 2048; the second call returns 1500 and the
                        // loop ends, leaving 2048 as the starting size for the next call.
                        buffsize += readlink_buffSize_inc;
                        readlink_buffSize = buffsize;
                    }else{
                        break;
                    }
                }
            }

            if( readed<0 )throw new StdErr("readed (return from readlink(\""+fileName+"\")="+readed+") less then zero bytes");
            // Only the first readed bytes hold the target, and they are decoded with the instance
            // charset rather than read as a C string.
            byte[] bytedata = new byte[readed];
            byteBuff.get(bytedata);
            return new String(bytedata, cs);
        }
    }
    /**
     * Creates newname as a symbolic link whose contents are oldname exactly as given; oldname need
     * not exist.
     */
    public void symlink(String oldname, String newname){
        if( oldname==null )throw new IllegalArgumentException( "oldname==null" );
        if( newname==null )throw new IllegalArgumentException( "newname==null" );
        
        synchronized(syncObj){
            boolean succ = LibC.symlink(oldname, newname)==0;
            if( !succ ){
                int errno = LibC.errno();
                String errtext = LibC.strerror(errno);
                throw new StdErr(errno, errtext);
            }            
        }
    }
    /**
     * Removes a name; libc's unlink refuses directories, so those must go through rmdir.
     */
    public void unlink(String filename){
        if( filename==null )throw new IllegalArgumentException( "filename==null" );
        
        synchronized(syncObj){
            boolean succ = LibC.unlink(filename)==0;
            if( !succ ){
                int errno = LibC.errno();
                String errtext = LibC.strerror(errno);
                throw new StdErr(errno, errtext);
            }
        }
    }
    /**
     * libc's rmdir fails on a non-empty directory, and that failure is reported as StdErr with its
     * errno.
     */
    public void rmdir(String name){
        if( name==null )throw new IllegalArgumentException( "name==null" );
        
        synchronized(syncObj){
            boolean succ = false;
            succ = LibC.rmdir(name)==0;
            if( !succ ){
                int errno = LibC.errno();
                String errtext = LibC.strerror(errno);
                throw new StdErr(errno, errtext);
            }
        }
    }
    /**
     * Resolves to an absolute path with every symbolic link and every "." and ".." removed. Unlike
     * the other methods, failure such as a missing file returns null instead of StdErr, and errno
     * is not read. The native buffer is freed only after its contents are copied into a Java
     * string.
     */
    public String canonicalizeFileName(String filename){
        if( filename==null )throw new IllegalArgumentException( "name==null" );
        synchronized(syncObj){
            Pointer ptr = LibC.canonicalize_file_name(filename);
            if( ptr==null )return null;
            if( Pointer.nativeValue(ptr)==0L )return null;
            
            String name2 = ptr.getString(0);
            Native.free(Pointer.nativeValue(ptr));
            return name2;
        }
    }
    
    /**
     * Sets the process file-creation mask and returns the previous one; umask cannot fail, so
     * there is no errno check. Example: umask(octal 022) after a mask of 077 returns 077, and a
     * later mkdir(name, octal 0777) creates mode 0755.
     */
    public int umask(int umask){
        int res = 0;
        synchronized(syncObj){
            res = LibC.umask(umask);
        }
        return res;
    }    
    /**
     * The current umask clears bits from mode before the directory is created.
     */
    public void mkdir(String name, int mode){
        if( name==null )throw new IllegalArgumentException( "name==null" );
        synchronized(syncObj){
            boolean succ = false;
            succ = LibC.mkdir(name, mode)==0;
            if( !succ ){
                int errno = LibC.errno();
                String errtext = LibC.strerror(errno);
                throw new StdErr(errno, errtext);
            }
        }
    }
    /**
     * owner and group are numeric ids passed straight to libc, where -1 leaves that id unchanged.
     */
    public void chown(String name, int owner, int group){
        if( name==null )throw new IllegalArgumentException( "name==null" );
        boolean succ = false;
        synchronized(syncObj){
            succ = LibC.chown(name, owner, group) == 0;
            if( !succ ){
                int errno = LibC.errno();
                String errtext = LibC.strerror(errno);
                throw new StdErr(errno, errtext);
            }
        }
    }
    /**
     * Unlike mkdir, chmod applies mode exactly, without the umask.
     */
    public void chmod(String name, int mode){
        if( name==null )throw new IllegalArgumentException( "name==null" );
        synchronized(syncObj){
            boolean succ = false;
            succ = LibC.chmod(name, mode) == 0;
            if( !succ ){
                int errno = LibC.errno();
                String errtext = LibC.strerror(errno);
                throw new StdErr(errno, errtext);
            }
        }
    }
    /**
     * rename returns 0 or -1, so any result other than -1 counts as success; an existing newname
     * is replaced.
     */
    public void rename(String oldname, String newname){
        if( oldname==null )throw new IllegalArgumentException( "oldname==null" );
        if( newname==null )throw new IllegalArgumentException( "newname==null" );
        synchronized(syncObj){
            boolean succ = false;
            succ = LibC.rename(oldname, newname)!=-1;
            if( !succ ){
                int errno = LibC.errno();
                String errtext = LibC.strerror(errno);
                throw new StdErr(errno, errtext);
            }
        }
    }
    /**
     * java.io.File follows symbolic links, so a dangling link reports false even though lstat
     * would find the link.
     */
    public boolean exists(String filename){
        if( filename==null )throw new IllegalArgumentException( "filename==null" );
        File f = new File(filename);
        return f.exists();
    }
}
