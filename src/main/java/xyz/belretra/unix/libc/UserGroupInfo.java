/*
 * Reads the whole user database with setpwent, getpwent and endpwent, and the group database with
 * setgrent, getgrent and endgrent, turning each entry into a UserInfo or GroupInfo. These libc
 * enumerations keep a process-wide cursor. Each full pass therefore runs under the LibC.class
 * monitor that UnixFileIO also takes, and the unsync helpers must only be called with that monitor
 * held.
 */
package xyz.belretra.unix.libc;

import com.sun.jna.Pointer;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import xyz.belretra.unix.libc.jna.Group;
import xyz.belretra.unix.libc.jna.LibC;
import xyz.belretra.unix.libc.jna.Passwd;

public class UserGroupInfo {
    private static final Object syncObj = LibC.class;
    
    private static void logFine(String message, Object... args){
        Logger.getLogger(UserGroupInfo.class.getName()).log(Level.FINE, message, args);
    }
    private static void logFiner(String message, Object... args){
        Logger.getLogger(UserGroupInfo.class.getName()).log(Level.FINER, message, args);
    }
    private static void logFinest(String message, Object... args){
        Logger.getLogger(UserGroupInfo.class.getName()).log(Level.FINEST, message, args);
    }
    private static void logInfo(String message, Object... args){
        Logger.getLogger(UserGroupInfo.class.getName()).log(Level.INFO, message, args);
    }
    private static void logWarning(String message, Object... args){
        Logger.getLogger(UserGroupInfo.class.getName()).log(Level.WARNING, message, args);
    }
    private static void logSevere(String message, Object... args){
        Logger.getLogger(UserGroupInfo.class.getName()).log(Level.SEVERE, message, args);
    }
    private static void logException(Throwable ex){
        Logger.getLogger(UserGroupInfo.class.getName()).log(Level.SEVERE, null, ex);
    }
    
    /**
     * The returned UserInfo keeps the Passwd structure and reads its fields on every call instead
     * of copying them up front.
     */
    private static UserInfo createUser(final Passwd pswd){
        return new UserInfo() {
            @Override
            public String getName() {
                return pswd.pw_name;
            }

            @Override
            public int getUID() {
                return pswd.pw_uid;
            }

            @Override
            public int getGID() {
                return pswd.pw_gid;
            }

            @Override
            public String getGECOS() {
                return pswd.pw_gecos;
            }

            @Override
            public String getDir() {
                return pswd.pw_dir;
            }

            @Override
            public String getShell() {
                return pswd.pw_shell;
            }
        };
    }
    
    private static UserInfo[] getUsers_unsync(){
        ArrayList<UserInfo> users = new ArrayList<UserInfo>();
        // Rewinds the cursor so the pass starts at the first entry even if an earlier enumeration
        // stopped partway; a null from getpwent ends the pass, and endpwent closes the database
        // afterwards.
        LibC.setpwent();
        while(true){
            Passwd pswd = LibC.getpwent();
            if( pswd==null )break;            
            UserInfo usr = createUser(pswd);
            if( usr!=null )users.add(usr);
        }
        LibC.endpwent();
        return users.toArray(new UserInfo[0]);
    }

    public static UserInfo[] getUsers(){
        synchronized(syncObj){
            return getUsers_unsync();
        }
    }

    /**
     * Copies gid, name and members into final locals when the group is read. gr_mem is a
     * NULL-terminated array of strings, read up to that terminator, and a null pointer gives an
     * empty member list.
     */
    private static GroupInfo createGroup(Group grp){
        final int gid = grp.gr_gid;
        final String name = grp.gr_name;
        final String users[];
        
        Pointer ptrMembers = grp.gr_mem;
        if( ptrMembers!=null ){
            users = ptrMembers.getStringArray(0);
        }else{
            users = new String[0];
        }
        
        return new GroupInfo() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public int getGID() {
                return gid;
            }

            @Override
            public String[] getUsers() {
                return users;
            }
        };
    }
    
    /**
     * Same rewind, read-until-null and close sequence as getUsers_unsync, applied to the group
     * database.
     */
    private static GroupInfo[] getGroups_unsync(){
        ArrayList<GroupInfo> groups = new ArrayList<GroupInfo>();
        LibC.setgrent();
        while(true){
            Group g = LibC.getgrent();
            if( g==null )break;
            GroupInfo grp = createGroup(g);
            if( grp!=null )groups.add(grp);
        }
        LibC.endgrent();
        return groups.toArray(new GroupInfo[0]);
    }
    
    /**
     * Every call performs a fresh full scan; caching is left to callers such as UserGroupData.
     */
    public static GroupInfo[] getGroups(){
        synchronized(syncObj){
            return getGroups_unsync();
        }
    }
}
