/*
 * Static facade over the C library: each method forwards its arguments unchanged to one JNA proxy
 * obtained when the class loads, and returns the native result as is, so failures appear as
 * C-style codes (-1 or null) rather than exceptions. After a failure, errno() gives the code and
 * strerror() turns it into text. Some calls must run in order: opendir, then readdir until null,
 * then closedir; setpwent, getpwent until null, endpwent; and the same for groups.
 */
package xyz.belretra.unix.libc.jna;

import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.nio.Buffer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Обёртка всех вызовов LibC
 */
public class LibC {
    /**
     * Shared by every wrapper and assigned only in the static initializer, so if LibCImpl.get()
     * throws there, the class fails to initialize and each later use raises NoClassDefFoundError.
     */
    private static LibCItf libcitf=null;
    private static void logFine( String msg, Object ... args ){Logger.getLogger(LibC.class.getName()).log(Level.FINE, msg, args);}
    private static void logFiner( String msg, Object ... args ){Logger.getLogger(LibC.class.getName()).log(Level.FINER, msg, args);}
    private static void logFinest( String msg, Object ... args ){Logger.getLogger(LibC.class.getName()).log(Level.FINEST, msg, args);}
    private static void logInfo( String msg, Object ... args ){Logger.getLogger(LibC.class.getName()).log(Level.INFO, msg, args);}
    private static void logWarning( String msg, Object ... args ){Logger.getLogger(LibC.class.getName()).log(Level.WARNING, msg, args);}
    private static void logSevere( String msg, Object ... args ){Logger.getLogger(LibC.class.getName()).log(Level.SEVERE, msg, args);}
    private static void logException( Throwable ex ){Logger.getLogger(LibC.class.getName()).log(Level.SEVERE,null,ex);}

    static {
        libcitf = LibCImpl.get();
    }

    /**
     * With glibc the string behind the returned Pointer is allocated with malloc, so the caller
     * owns it; a null Pointer means failure.
     */
    public static Pointer get_current_dir_name() {

        return libcitf.get_current_dir_name();
    }

    public static int  chdir(String dir) {
        return libcitf.chdir(dir);
    }

    public static Pointer opendir(String dirname) {
        return libcitf.opendir(dirname);
    }

    public static int closedir(Pointer ptr) {
        return libcitf.closedir(ptr);
    }

    /**
     * Returns null both at the end of the directory and on error; to tell them apart, call
     * setErrno(0) before the call and check errno() after a null.
     */
    public static dirent readdir(Pointer ptr) {
        return libcitf.readdir(ptr);
    }

    /**
     * Reads the per-thread last-error value JNA records after native calls, which is errno on
     * Unix; read it right after the failing call on the same thread, before another native call
     * overwrites it.
     */
    public static int errno() {
        return Native.getLastError();
    }

    public static void setErrno( int err ){
        Native.setLastError(err);
    }

    public static String strerror(int errno) {
        return libcitf.strerror(errno);
    }

    public static int link(String oldname, String newname) {
        return libcitf.link(oldname, newname);
    }

    /**
     * Returns the number of bytes written into buffer, or -1; the link text is not NUL-terminated,
     * and a result equal to bufferSize may mean it was cut short.
     */
    public static int readlink(String filename, Buffer buffer, int bufferSize) {
        return libcitf.readlink(filename, buffer, bufferSize);
    }

    public static int symlink(String oldname, String newname) {
        return libcitf.symlink(oldname, newname);
    }

    public static int unlink(String filename) {
        return libcitf.unlink(filename);
    }

    public static int rmdir(String dirname) {
        return libcitf.rmdir(dirname);
    }

    public static Pointer canonicalize_file_name(String name) {
        return libcitf.canonicalize_file_name(name);
    }

    public static int rename(String oldname, String newname) {
        return libcitf.rename(oldname, newname);
    }

    public static int mkdir(String name, int mode) {
        return libcitf.mkdir(name,mode);
    }

    public static int chown(String filename, int owner, int group) {
        return libcitf.chown(filename, owner, group);
    }

    public static int umask(int mask) {
        return libcitf.umask(mask);
    }

    public static int chmod(String filename, int mode) {
        return libcitf.chmod(filename, mode);
    }

    public static void setpwent() {
        libcitf.setpwent();
    }

    /**
     * Returns the next passwd entry or null at the end; glibc backs it with static storage that
     * the next call reuses, so copy the fields before calling again.
     */
    public static Passwd getpwent() {
        return libcitf.getpwent();
    }

    public static void endpwent() {
        libcitf.endpwent();
    }

    public static void setgrent() {
        libcitf.setgrent();
    }

    public static Group getgrent() {
        return libcitf.getgrent();
    }

    public static void endgrent() {
        libcitf.endgrent();
    }

    public static String getlogin() {
        return libcitf.getlogin();
    }

    public static String cuserid(Pointer ptr) {
        return libcitf.cuserid(ptr);
    }

    public static int getuid() {
        return libcitf.getuid();
    }

    public static int getgid() {
        return libcitf.getgid();
    }

    public static int geteuid() {
        return libcitf.geteuid();
    }

    public static int getegid() {
        return libcitf.getegid();
    }

    /**
     * With co equal to 0, only the number of supplementary groups is returned and groupIDs is left
     * unfilled; otherwise groupIDs must hold at least co elements.
     */
    public static int getgroups(int co,int[] groupIDs) {
        return libcitf.getgroups(co, groupIDs);
    }

    public static int getpid() {
        return libcitf.getpid();
    }

    public static int getppid() {
        return libcitf.getppid();
    }

    public static int fork() {
        return libcitf.fork();
    }

    public static int vfork() {
        return libcitf.vfork();
    }

    public static int getpagesize()
    {
        return libcitf.getpagesize();
    }

    public static long get_phys_pages()
    {
        return libcitf.get_phys_pages();
    }

    public static long get_avphys_pages()
    {
        return libcitf.get_avphys_pages();
    }

    public static int get_nprocs_conf()
    {
        return libcitf.get_nprocs_conf();
    }

    public static int get_nprocs()
    {
        return libcitf.get_nprocs();
    }

    public static int getloadavg(double[] loadavg,int nelem )
    {
        return libcitf.getloadavg( loadavg,nelem );
    }

    public static int sched_get_priority_min(int policy)
    {
        return libcitf.sched_get_priority_min(policy);
    }

    public static int sched_get_priority_max(int policy)
    {
        return libcitf.sched_get_priority_max(policy);
    }

    public static int sysconf( int param ){
        return libcitf.sysconf(param);
    }

    /**
     * A result of -1 is also a valid nice value, so call setErrno(0) first and treat -1 as an
     * error only when errno() is then non-zero.
     */
    public static int getpriority( int idclass, int id ){
        return libcitf.getpriority(idclass, id);
    }

    public static int setpriority( int idclass, int id, int niceval ){
        return libcitf.setpriority(idclass, id, niceval );
    }

    public static int sched_setscheduler( int pid, int policy, sched_param param )
    {
        return libcitf.sched_setscheduler( pid, policy, param );
    }

    public static int sched_getscheduler( int pid )
    {
        return libcitf.sched_getscheduler( pid );
    }

    public static int sched_setparam( int pid, sched_param param )
    {
        return libcitf.sched_setparam( pid, param );
    }

    /**
     * JNA passes the structure by pointer and copies the native fields back into its Java fields
     * after the call, so param holds the priority on return.
     */
    public static int sched_getparam( int pid, sched_param param )
    {
        return libcitf.sched_getparam(pid, param);
    }
}
