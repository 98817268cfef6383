package xyz.belretra.unix.libc;

/**
 * Информация за пользователе
 */
public interface UserInfo {
    /**
     * Возвращает имя пользователя
     * @return имя пользователя
     */
    public String getName();

    /**
     * ID пользователя
     * @return ID пользователя
     */
    public int getUID();

    /**
     * ID группы пользователя
     * @return ID группы пользователя
     */
    public int getGID();

    /**
     * Полное имя пользователя.
     * Возвращает null если недоступно/не определено.
     *
     * @return имя пользователя
     */
    public String getGECOS();

    /**
     * Каталог пользователя
     * @return Каталог
     */
    public String getDir();

    /**
     * Возвращает оболочку пользователя.
     * Возвращает null если недоступно/не определено.
     *
     * @return оболочка
     */
    public String getShell();
}
