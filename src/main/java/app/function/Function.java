package app.function;

/**
 * 一つのオブジェクトを受けて、一つのオブジェクトを返す関数です。
 */
@FunctionalInterface
public interface Function<T, R> {
  /**
   * 指定されたオブジェクトを処理して、オブジェクトを返します。
   *
   * @param t
   *          受け入れるオブジェクト
   * @return 処理した後のオブジェクト
   */
  public R apply(T t);
}
