package app.function;

/**
 * 評価関数のインターフェイスです。
 *
 * @param <T>
 *          受け取る値の型
 */
@FunctionalInterface
public interface Predicate2<T> {
  /**
   * 指定されたオブジェクトを評価します。
   *
   * @param t
   *          評価対象のオブジェクト
   * @return 真偽値。真の場合は<code>true</code>、偽の場合は<code>false</code>。
   */
  public boolean test(T t);
}
