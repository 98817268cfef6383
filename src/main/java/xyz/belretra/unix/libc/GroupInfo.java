package xyz.belretra.unix.libc;

/**
 * Информация о группе пользователей.
 */
public interface GroupInfo {
    /**
     * Имя группы.
     * @return имя группы.
     */
    public String getName();

    /**
     * ИД группы.
     * @return ИД - группы.
     */
    public int    getGID();

    /**
     * пользователи в данной группе.
     * @return пользователи.
     */
    public String[] getUsers();
}
