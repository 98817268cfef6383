package xyz.belretra.unix.libc;

/**
 * Ошибка вызова libc: errno и его текст из strerror. Where only a message is given, errno is 0.
 */
public class StdErr extends RuntimeException {
    protected int errno = 0;

    public StdErr(int errno, String message){
        super(message);
        this.errno = errno;
    }

    public StdErr(String message){
        super(message);
    }

    /**
     * Код ошибки
     * @return errno, например ENOENT (2) или EACCES (13); 0 если известен только текст
     */
    public int getErrno(){ return errno; }
}
