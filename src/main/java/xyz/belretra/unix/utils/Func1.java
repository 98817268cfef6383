package xyz.belretra.unix.utils;

/**
 * Абстракция - функция c одним аргументом
 * @param <R> результат
 * @param <A1> аргумент
 */
public interface Func1<R,A1> {
    /**
     * Выполнение функции
     * @param a1 аргумент
     * @return результат
     */
    public R apply(A1 a1);
}
