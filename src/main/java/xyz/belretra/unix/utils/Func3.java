package xyz.belretra.unix.utils;

/**
 * Абстракция - функция c тремя аргументами
 * @param <R> результат
 * @param <A1> аргумент
 * @param <A2> аргумент
 * @param <A3> аргумент
 */
public interface Func3<R,A1,A2,A3> {
    /**
     * Выполнение функции
     * @param a1 аргумент
     * @param a2 аргумент
     * @param a3 аргумент
     * @return результат
     */
    public R apply(A1 a1, A2 a2, A3 a3);
}
