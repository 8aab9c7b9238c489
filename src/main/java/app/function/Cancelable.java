package app.function;

/**
 * キャンセル可能なリソースを表します。
 */
@FunctionalInterface
public interface Cancelable {
  /**
   * キャンセルします。
   */
  void cancel();
}
