/*
 * Decodes and edits the st_mode value of a FileStat. The constants follow the octal layout of
 * stat: file-type bits sit in bits 12 to 15 (DIRECTORY is 040000), and the read, write and execute
 * bits for user, group and other sit in the low nine (USER_READ is 0400). Every is* predicate
 * rejects a null FileStat and then goes through checkFlag. getType calls those predicates in a
 * fixed order to pick one Type.
 */
package xyz.belretra.unix.libc;

import java.util.logging.Level;
import java.util.logging.Logger;

public class FileStatMode
{
    //
    //  File types
    //

    public   static final int DIRECTORY = 1<<14;
    public   static final int CHAR_DEVICE = 1<<13;
    /**
     * Composite type codes reuse the single-bit ones: BLOCK_DEVICE is 060000, SYMBOLIC_LINK is
     * 0120000 and SOCKET is 0140000. A predicate that tests one bit therefore also matches these
     * composite types.
     */
    public   static final int BLOCK_DEVICE = DIRECTORY | CHAR_DEVICE;
    public   static final int REGULAR_FILE = 1<<15;
    public   static final int FIFO = 1<<12;
    public   static final int SYMBOLIC_LINK = REGULAR_FILE | CHAR_DEVICE;
    public   static final int SOCKET = REGULAR_FILE | DIRECTORY;

    //
    //  User
    //

    public   static final int USER_READ   = 1<<8;
    /**
     * Permission bits come in three groups of three: user in bits 8 to 6, group in 5 to 3, other
     * in 2 to 0. So 0754 sets all three user bits, group read and execute, and other read.
     */
    public   static final int USER_WRITE  = 1<<7;
    public   static final int USER_EXEC   = 1<<6;

    //
    //  Group
    //

    public   static final int GROUP_READ   = 1<<5;
    public   static final int GROUP_WRITE  = 1<<4;
    public   static final int GROUP_EXEC   = 1<<3;

    //
    //  Other
    //

    public   static final int OTHER_READ   = 1<<2;
    public   static final int OTHER_WRITE  = 1<<1;
    public   static final int OTHER_EXEC   = 1;

    private static void logFine(String message, Object ... args){
        Logger.getLogger(FileStatMode.class.getName()).log(Level.FINE, message, args);
    }
    private static void logFiner(String message, Object ... args){
        Logger.getLogger(FileStatMode.class.getName()).log(Level.FINER, message, args);
    }
    private static void logFinest(String message, Object ... args){
        Logger.getLogger(FileStatMode.class.getName()).log(Level.FINEST, message, args);
    }
    private static void logInfo(String message, Object ... args){
        Logger.getLogger(FileStatMode.class.getName()).log(Level.INFO, message, args);
    }
    private static void logWarning(String message, Object ... args){
        Logger.getLogger(FileStatMode.class.getName()).log(Level.WARNING, message, args);
    }
    private static void logSevere(String message, Object ... args){
        Logger.getLogger(FileStatMode.class.getName()).log(Level.SEVERE, message, args);
    }
    private static void logException(Throwable ex){
        Logger.getLogger(FileStatMode.class.getName()).log(Level.SEVERE, null, ex);
    }

    /**
     * Returns true only when every bit of flag is set in mode, so a composite flag needs all of
     * its bits. For mode 0060644, checkFlag(mode, DIRECTORY) is still true because bit 14 is
     * present, and a flag of 0 always yields true.
     */
    public static boolean checkFlag(int mode, int flag){
        return (mode & flag) == flag;
    }

    /**
     * Pure bit arithmetic that returns a new mode and leaves the argument as is. setFlag(0644,
     * USER_EXEC) gives 0744, and resetFlag(0744, USER_EXEC) gives 0644 again.
     */
    public static int setFlag(int mode, int flag){
        return mode | flag;
    }

    public static int resetFlag(int mode, int flag){
        return mode & ~flag;
    }

    public static boolean isUserRead(FileStat fstat){
        // Each predicate throws IllegalArgumentException for a null FileStat before it calls
        // getMode, then tests one constant with checkFlag.
        if( fstat==null ) throw new IllegalArgumentException("fstat==null");
        return checkFlag(fstat.getMode(), USER_READ);
    }

    public static boolean isUserWrite(FileStat fstat){
        if( fstat==null ) throw new IllegalArgumentException("fstat==null");
        return checkFlag(fstat.getMode(), USER_WRITE);
    }

    public static boolean isUserExec(FileStat fstat){
        if( fstat==null ) throw new IllegalArgumentException("fstat==null");
        return checkFlag(fstat.getMode(), USER_EXEC);
    }

    public static boolean isGroupRead(FileStat fstat){
        if( fstat==null ) throw new IllegalArgumentException("fstat==null");
        return checkFlag(fstat.getMode(), GROUP_READ);
    }

    public static boolean isGroupWrite(FileStat fstat){
        if( fstat==null ) throw new IllegalArgumentException("fstat==null");
        return checkFlag(fstat.getMode(), GROUP_WRITE);
    }

    public static boolean isGroupExec(FileStat fstat){
        if( fstat==null ) throw new IllegalArgumentException("fstat==null");
        return checkFlag(fstat.getMode(), GROUP_EXEC);
    }

    public static boolean isOtherRead(FileStat fstat){
        if( fstat==null ) throw new IllegalArgumentException("fstat==null");
        return checkFlag(fstat.getMode(), OTHER_READ);
    }

    public static boolean isOtherWrite(FileStat fstat){
        if( fstat==null ) throw new IllegalArgumentException("fstat==null");
        return checkFlag(fstat.getMode(), OTHER_WRITE);
    }

    public static boolean isOtherExec(FileStat fstat){
        if( fstat==null ) throw new IllegalArgumentException("fstat==null");
        return checkFlag(fstat.getMode(), OTHER_EXEC);
    }

    public static boolean isDirectory(FileStat fstat){
        if( fstat==null ) throw new IllegalArgumentException("fstat==null");
        // Only bit 14 is tested, so this is also true for block devices and sockets. Use getType
        // when a single classification is needed.
        return checkFlag(fstat.getMode(), DIRECTORY);
    }

    public static boolean isCharDevice(FileStat fstat){
        if( fstat==null ) throw new IllegalArgumentException("fstat==null");
        // Also true for block devices and symbolic links, since both include bit 13.
        return checkFlag(fstat.getMode(), CHAR_DEVICE);
    }

    public static boolean isBlockDevice(FileStat fstat){
        if( fstat==null ) throw new IllegalArgumentException("fstat==null");
        return checkFlag(fstat.getMode(), BLOCK_DEVICE);
    }

    public static boolean isRegularFile(FileStat fstat){
        if( fstat==null ) throw new IllegalArgumentException("fstat==null");
        // Also true for symbolic links and sockets, since both carry bit 15.
        return checkFlag(fstat.getMode(), REGULAR_FILE);
    }

    public static boolean isFifo(FileStat fstat){
        if( fstat==null ) throw new IllegalArgumentException("fstat==null");
        return checkFlag(fstat.getMode(), FIFO);
    }

    public static boolean isSymbolicLink(FileStat fstat){
        if( fstat==null ) throw new IllegalArgumentException("fstat==null");
        return checkFlag(fstat.getMode(), SYMBOLIC_LINK);
    }

    public static boolean isSocket(FileStat fstat){
        if( fstat==null ) throw new IllegalArgumentException("fstat==null");
        return checkFlag(fstat.getMode(), SOCKET);
    }

    /**
     * Values returned by getType; Unknow is the result when no type constant matches.
     */
    public enum Type {
        Unknow,
        RegularFile,
        Directory,
        SymbolicLink,
        Socket,
        BlockDevice,
        CharDevice,
        Fifo
    }

    /**
     * Тип файла
     * @param fstat данные stat
     * @return тип файла
     * @throws IllegalArgumentException Если fstat == null
     */
    public static Type getType( FileStat fstat ){
        if( fstat==null ) throw new IllegalArgumentException("stat==null");

        // типы с пересекающимися битами проверяются раньше более общих
        if( isBlockDevice(fstat) ) return Type.BlockDevice;
        // For a symbolic link with mode 0120777, isBlockDevice fails because bit 14 is clear, and
        // then isSymbolicLink finds bits 15 and 13 set. If isCharDevice or isRegularFile came
        // first, the link would be reported as one of those instead.
        if( isSymbolicLink(fstat) ) return Type.SymbolicLink;
        if( isCharDevice(fstat) ) return Type.CharDevice;
        if( isFifo(fstat) ) return Type.Fifo;
        // Socket must come before Directory and RegularFile, because mode 0140755 sets both of
        // their bits. FIFO uses bit 12, which no other type shares.
        if( isSocket(fstat) ) return Type.Socket;
        if( isDirectory(fstat) ) return Type.Directory;
        if( isRegularFile(fstat) ) return Type.RegularFile;

        // Reached for a mode with none of bits 12 to 15 set, such as a bare permission value like
        // 0644.
        return Type.Unknow;
    }
}
