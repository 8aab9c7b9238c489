package app.function;

/**
 * コンシューマ関数のインターフェイスです。一つのオブジェクトを受け取ります。
 *
 * @param <T>
 *          受け取るオブジェクトのタイプ
 */
@FunctionalInterface
public interface Consumer2<T> {
  /**
   * 指定されたオブジェクトを受け入れます。
   *
   * @param t
   *          受け入れるオブジェクト
   */
  public void accept(T t);
}
