package xyz.belretra.unix.utils;

/**
 * Абстракция - функция без аргументов
 * @param <R> результат
 */
public interface Func<R> {
    /**
     * Выполнение функции
     * @return результат
     */
    public R apply();
}
