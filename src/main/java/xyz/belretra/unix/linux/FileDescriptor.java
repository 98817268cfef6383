/*
 * Describes one entry of a process's descriptor directory, inspecting it once in the constructor.
 * lstat decides whether the entry is a symbolic link, whose target is read, or a regular file,
 * whose contents are read. The resulting text is then matched against the socket and pipe patterns
 * to set the type flag and inode. The getters only return these precomputed values.
 */
package xyz.belretra.unix.linux;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import xyz.belretra.unix.libc.FileStat;
import xyz.belretra.unix.libc.FileStatMode;
import xyz.belretra.unix.libc.UnixFileIO;
import xyz.belretra.unix.utils.FileUtil;

/**
 * Файловый Дескриптор процесса.
 *
 * Используется для представления элемента каталога:
 * <pre>
 * /proc/&lt;PID&gt;/fd - каталог дескрипторов.
 * /proc/&lt;PID&gt;/fd/0 - дескриптор с именем '0';
 * /proc/&lt;PID&gt;/fd/1
 * /proc/&lt;PID&gt;/fd/2
 * ...
 * /proc/&lt;PID&gt;/fd/n
 * </pre>
 */
public class FileDescriptor {
    private static void logFine( String msg, Object ... args ){Logger.getLogger(FileDescriptor.class.getName()).log(Level.FINE, msg, args);}
    private static void logFiner( String msg, Object ... args ){Logger.getLogger(FileDescriptor.class.getName()).log(Level.FINER, msg, args);}
    private static void logFinest( String msg, Object ... args ){Logger.getLogger(FileDescriptor.class.getName()).log(Level.FINEST, msg, args);}
    private static void logInfo( String msg, Object ... args ){Logger.getLogger(FileDescriptor.class.getName()).log(Level.INFO, msg, args);}
    private static void logWarning( String msg, Object ... args ){Logger.getLogger(FileDescriptor.class.getName()).log(Level.WARNING, msg, args);}
    private static void logSevere( String msg, Object ... args ){Logger.getLogger(FileDescriptor.class.getName()).log(Level.SEVERE, msg, args);}
    private static void logException( Throwable ex ){Logger.getLogger(FileDescriptor.class.getName()).log(Level.SEVERE,null,ex);}
    /**
     * Shared by every instance for its lstat and readlink calls.
     */
    private static UnixFileIO io = new UnixFileIO();

    /**
     * Цель символической ссылки (или содержимое обычного файла)
     */
    protected String target = null;

    /**
     * Uses lstat rather than stat so the link itself is examined, not what it points to. Any
     * failure from lstat or readlink leaves target null and both flags false; the regular-file
     * read is not inside a try, so anything it throws reaches the caller.
     */
    public FileDescriptor( String path ){
        if( path==null )throw new IllegalArgumentException("path==null");

        this.path = path;

        FileStat fstat = null;
        try{
            fstat = io.lstat(path);
        } catch( Throwable ex){
            fstat = null;
        }

        if( fstat!=null ){
            if( FileStatMode.isSymbolicLink(fstat) ){
                try {
                    target = io.readlink(path);
                }catch(Throwable ex){
                    target = null;
                }
            }else if(  FileStatMode.isRegularFile(fstat) ){
                target = FileUtil.readAsString(path);
            }
        }

        // For example, a target of "socket:[4242]" sets isSocket and socketInode to 4242, and
        // "pipe:[77]" sets isPipe and pipeInode to 77; the socket test runs first, and any other
        // text leaves both inodes at 0.
        if( target!=null ){
            Matcher mSocket = socketPattern.matcher(target);
            Matcher mPipe = pipePattern.matcher(target);
            if( mSocket.matches() ){
                isSocket = true;
                socketInode = Long.parseLong(mSocket.group(1));
            }else if( mPipe.matches() ){
                isPipe = true;
                pipeInode = Long.parseLong(mPipe.group(1));
            }
        }
    }

    public FileDescriptor( File path ){
        this(path.toString());
    }

    /**
     * Имя файла дескриптора (его номер), используется как описание файлового дескриптора
     * @return описание файлового дескриптора
     */
    public String getDesc(){
        // For "/proc/123/fd/4" this returns "4".
        return (new File(path)).getName();
    }

    public String getTarget(){
        return target;
    }

    public boolean isSocket(){
        return isSocket;
    }

    public boolean isPipe(){
        return isPipe;
    }

    public long getSocketInode(){
        return socketInode;
    }

    public long getPipeInode(){
        return pipeInode;
    }

    /**
     * Файл
     */
    protected String path = null;

    /**
     * Тип файла сокет
     */
    protected boolean isSocket = false;

    /**
     * Тип файла канал
     */
    protected boolean isPipe = false;

    /**
     * Like the other instance fields declared after the constructor, this initializer runs before
     * the constructor body.
     */
    protected long socketInode = 0;

    protected long pipeInode = 0;

    /**
     * (?is) makes the match case-insensitive and lets the dot cross line breaks; the trailing .*
     * allows extra text after the bracketed number.
     */
    protected static final Pattern socketPattern = Pattern.compile("(?is)^socket:\\[(\\d+)\\].*");
    protected static final Pattern pipePattern = Pattern.compile("(?is)^pipe:\\[(\\d+)\\].*");
}
