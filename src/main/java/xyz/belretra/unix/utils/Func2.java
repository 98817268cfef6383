package xyz.belretra.unix.utils;

/**
 * Абстракция - функция c двумя аргументами
 * @param <R> результат
 * @param <A1> аргумент
 * @param <A2> аргумент
 */
public interface Func2<R,A1,A2> {
    /**
     * Выполнение функции
     * @param a1 аргумент
     * @param a2 аггумент
     * @return результат
     */
    public R apply(A1 a1, A2 a2);
}
