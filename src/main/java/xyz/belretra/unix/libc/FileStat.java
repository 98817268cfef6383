package xyz.belretra.unix.libc;

/**
 * Информация о файле
 */
public interface FileStat {
    /**
     * Размер файла
     * 
     * @return размер (байты)
     */
    public long getSize(); // stat.st_size

    /**
     * Режимы для файла
     * 
     * @return режим
     * @see FileStatMode#checkFlag(int, int) 
     */
    public int getMode(); // stat.st_mode
    
    /**
     * Порядковый номер файла
     * 
     * @return порядковый номер 
     */
    public long getINO(); // stat.st_ino

    /**
     * Количество хардлинков
     * 
     * @return количество хардлинков
     */
    public int getNlink(); // stat.st_nlink

    /**
     * Владелец файла
     * 
     * @return id владельца файла
     */
    public int getUID(); // stat.st_uid

    /**
     * Группа владельца файла
     * 
     * @return id группы владельца файла
     */
    public int getGID(); // stat.st_gid

    /**
     * Время последнего обращения / чтения с файлу
     * 
     * @return время в UnixTime
     */
    public long getAccessTime(); // stat.st_atime

    /**
     * Время последней модификации файла
     * 
     * @return время в UnixTime
     */
    public long getModifyTime(); // stat.st_mtime

    /**
     * Время последнего изменения файла
     * 
     * @return время в UnixTime
     */
    public long getCreateTime(); // stat.st_ctime

    /**
     * Количество блоков
     * 
     * @return количество блоков
     */
    public long getBlocks(); // stat.st_blocks

    /**
     * Размер блоков
     * 
     * @return размер блоков
     */
    public long getBlockSize(); // stat.st_blksize

    /**
     * Id устройства на котором расположен файл
     * 
     * @return id устройство
     */    
    public long getDev(); // stat.st_dev

    /**
     * Только для специальных файлов, если file является устройством (/dev/...), то в этом поле
     * будет содержаться его тип, иначе 0
     * 
     * @return тип устройства
     */
    public long getRDev(); // stat.st_rdev

    /**
     * Extracts the major number from a device id such as getDev() or getRDev(). The split is
     * defined by each implementation, not by this interface.
     */
    public int getMajor(long devid);
    /**
     * Counterpart of getMajor for the minor number. The id is passed in rather than read from this
     * stat, so any device id can be split.
     */
    public int getMinor(long devid);
}
