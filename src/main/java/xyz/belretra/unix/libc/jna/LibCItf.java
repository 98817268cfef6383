/*
 * JNA binds each method here by name to the C function of the same name, so names and parameter
 * order must match the C symbols exactly. String arguments go out as NUL-terminated C strings,
 * arrays and the Buffer as pointers to their memory, and structure return types are read from the
 * pointer C returns.
 */
package xyz.belretra.unix.libc.jna;

import com.sun.jna.Library;
import com.sun.jna.Pointer;

import java.nio.Buffer;

public interface LibCItf extends Library {
    String strerror(int errno);
    Pointer get_current_dir_name();
    int     chdir(String dir);
    Pointer opendir(String dirname);
    int closedir(Pointer ptr);
    /**
     * A null pointer from C comes back as a null dirent.
     */
    dirent readdir(Pointer ptr);
    int unlink(String filename);
    int rmdir(String dirname);
    int readlink(String filename, Buffer buffer, int bufferSize);
    int link(String oldname, String newname);
    int symlink(String oldname, String newname);
    Pointer canonicalize_file_name(String name);
    int rename(String oldname, String newname);
    int mkdir(String name, int mode);
    int chown(String filename, int owner, int group);
    int umask(int mask);
    int chmod(String filename, int mode);
    void setpwent();
    Passwd getpwent();
    void endpwent();
    void setgrent();
    Group getgrent();
    void endgrent();
    String getlogin();
    String cuserid(Pointer ptr);
    int getuid();
    int getgid();
    int geteuid();
    int getegid();
    int getgroups(int co,int[] groupIDs);
    int getpid();
    int getppid();
    int fork();
    int vfork();

    int getpagesize();

    long get_phys_pages();
    long get_avphys_pages();

    int get_nprocs_conf();
    int get_nprocs();

    /**
     * The array is passed as a pointer, and the values C writes are copied back into it after the
     * call.
     */
    int getloadavg( double[] loadavg,int nelem );

    int sched_get_priority_min(int policy);
    int sched_get_priority_max(int policy);

    int sched_setscheduler( int pid, int policy, sched_param param );
    int sched_getscheduler( int pid );
    int sched_setparam( int pid, sched_param param );
    int sched_getparam( int pid, sched_param param );

    int sysconf( int param );
    int getpriority( int idclass, int id );
    int setpriority( int idclass, int id, int niceval );
}
