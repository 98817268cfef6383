/*
 * Takes a path from the first argument, or "." when none is given, and prints its file type and
 * octal mode. It then looks up the user of the current UID and prints that user's groups. Last, it
 * describes the running process: its PID, executable, open files and the local addresses of its
 * sockets. The three steps are independent and share no state.
 */
import java.io.File;

import xyz.belretra.unix.libc.FileStat;
import xyz.belretra.unix.libc.FileStatMode;
import xyz.belretra.unix.libc.GroupInfo;
import xyz.belretra.unix.libc.ProcessInfo;
import xyz.belretra.unix.libc.UnixFileIO;
import xyz.belretra.unix.libc.UserGroupData;
import xyz.belretra.unix.libc.UserInfo;
import xyz.belretra.unix.linux.Process;
import xyz.belretra.unix.linux.Socket;

/**
 * Prints the type and mode of a path, the current user and groups, and the open files and
 * sockets of this process.
 */
public class Example {
    public static void main(String[] args){
        String path = args.length>0 ? args[0] : ".";
        // lstat does not follow a symbolic link, so a link is reported as a link. A missing path
        // gives mode 0, which prints as type Unknow, mode 0.
        FileStat stat = new UnixFileIO().lstat(path);
        // %o prints the mode in octal with its type bits included, e.g. 40755 for a rwxr-xr-x
        // directory.
        System.out.printf("%s: %s, mode %o%n", path, FileStatMode.getType(stat), stat.getMode());

        UserGroupData data = new UserGroupData();
        UserInfo user = data.getUserInfoByID(ProcessInfo.getUID());
        System.out.println("user: "+user.getName());
        for( GroupInfo group : data.getUserGroups(user) ){
            System.out.println("group: "+group.getName()+" ("+group.getGID()+")");
        }

        Process self = Process.createSelf();
        System.out.println("process "+self.getPID()+": "+self.getExe());
        for( File file : self.getFiles() ){
            System.out.println("file: "+file);
        }
        for( Socket socket : self.getSockets() ){
            System.out.println("socket: "+socket.getLocalAddress());
        }
    }
}
