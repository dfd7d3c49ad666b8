package com.cysalix.rflow.node.pack;

import java.util.Hashtable;

/**
 * {@link UIPack}の管理クラスです。
 * <p>
 * 各メッソドをstatic的に使用してください。
 * </p>
 */
public class UIPackManager {

  /**
   * Keyed by function name; a second pack for the same function replaces the first.
   */
  private static Hashtable<String, UIPack> map = new Hashtable<>();

  /**
   * {@link UIPack}を追加します。
   * 
   * @param pack
   */
  public static void addUIPack(UIPack pack) {
    // Throws NullPointerException when the function is null, since Hashtable rejects null keys.
    map.put(pack.getData().getFunction(), pack);
  }

  /**
   * ワークフロー識別子に付随する{@link UIPack}を取得します。
   * 
   * @param function
   *          ワークフロー識別子
   * @return ワークフロー識別子に付随する{@link UIPack}オブジェクト。nullの場合があります。
   */
  public static UIPack getUIPack(String function) {
    return map.get(function);
  }

  /**
   * ワークフロー識別子に付随する{@link UIPack}が登録されているか調べます。
   * 
   * @param function
   *          ワークフロー識別子
   * @return 付随する{@link UIPack}が登録されている場合、true
   */
  public static boolean contains(String function) {
    return map.containsKey(function);
  }
}
