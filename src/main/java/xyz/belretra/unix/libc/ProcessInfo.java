/*
 * Reads identity facts about the running process through LibC: process ids, real and effective
 * user and group ids, the login name and the supplementary group ids. Every native call runs while
 * holding the LibC.class monitor. ResourcesInfo locks the same object, so calls from both classes
 * are serialized against each other. Besides the lock, the only state kept between calls is the
 * login strategy that getLogin caches.
 */
package xyz.belretra.unix.libc;

import com.sun.jna.Pointer;

import java.util.logging.Level;
import java.util.logging.Logger;

import xyz.belretra.unix.libc.jna.LibC;
import xyz.belretra.unix.utils.Func;

/**
 * Информация о текущим процессе
 */
public class ProcessInfo {
    private static void logFine(String message, Object ... args){
        Logger.getLogger(ProcessInfo.class.getName()).log(Level.FINE, message, args);
    }
    private static void logFiner(String message, Object ... args){
        Logger.getLogger(ProcessInfo.class.getName()).log(Level.FINER, message, args);
    }
    private static void logFinest(String message, Object ... args){
        Logger.getLogger(ProcessInfo.class.getName()).log(Level.FINEST, message, args);
    }
    private static void logInfo(String message, Object ... args){
        Logger.getLogger(ProcessInfo.class.getName()).log(Level.INFO, message, args);
    }
    private static void logWarning(String message, Object ... args){
        Logger.getLogger(ProcessInfo.class.getName()).log(Level.WARNING, message, args);
    }
    private static void logSevere(String message, Object ... args){
        Logger.getLogger(ProcessInfo.class.getName()).log(Level.SEVERE, message, args);
    }
    private static void logException(Throwable ex){
        Logger.getLogger(ProcessInfo.class.getName()).log(Level.SEVERE, null, ex);
    }
    
    private static final Object syncObj = LibC.class;
    
    public static int getPID(){
        int r;
        synchronized(syncObj){
            r = LibC.getpid();
        }
        return r;
    }
    
    public static int getParentPID(){
        int r;
        synchronized(syncObj){
            r = LibC.getppid();
        }
        return r;
    }
    
    public static int getUID(){
        int r;
        synchronized(syncObj){
            r = LibC.getuid();
        }
        return r;
    }
    
    public static int getGID(){
        int r;
        synchronized(syncObj){
            r = LibC.getgid();
        }
        return r;
    }
    
    public static int getEUID(){
        int r;
        synchronized(syncObj){
            r = LibC.geteuid();
        }
        return r;        
    }
    
    public static int getEGID(){
        int r;
        synchronized(syncObj){
            r = LibC.getegid();
        }
        return r;
    }
    
    /**
     * Set by the first getLogin call to whichever of getlogin or cuserid produced the answer then.
     * Later calls use only that function.
     */
    private static Func<String> loginFunc = null; 
    
    public static String getLogin(){

        // Once set, the choice is fixed. If getlogin worked the first time, a later null from it
        // is returned as is rather than falling back to cuserid.
        if( loginFunc!=null ){
            return loginFunc.apply();
        }
        
        String login = null;
        synchronized(syncObj){
            login = LibC.getlogin();
        }
        
        if( login!=null ){
            loginFunc = new Func<String>() {
                @Override public String apply() {
                    String res;
                    synchronized(syncObj){
                        res = LibC.getlogin();
                    }
                    return res;
                }
            };
            return login;
        }
        
        // Fallback when getlogin returned null. cuserid with a null buffer is then used for every
        // later call, even if this first result is null too.
        synchronized(syncObj){
            login = LibC.cuserid(Pointer.NULL);
        }
        
        loginFunc = new Func<String>() {
            @Override public String apply() {
                String res;
                synchronized(syncObj){
                    res = LibC.cuserid(Pointer.NULL);
                }
                return res;
            }
        };
        
        return login;
    }
    
    public static int[] getGroupsID(){
        synchronized(syncObj){
            // Calling with size 0 and a null array only returns the number of supplementary
            // groups. The array is then sized to that count and filled by the second call, and
            // both calls happen under one hold of the lock.
            int grpCo = LibC.getgroups(0, null);
            // A count of 0, or -1 on failure, gives an empty array rather than null.
            if( grpCo>0 ){
                int grpIDs[] = new int[grpCo];
                grpCo = LibC.getgroups(grpIDs.length, grpIDs);
                return grpIDs;
            }
            
            return new int[]{};
        }
    }
}
