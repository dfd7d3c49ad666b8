package com.cysalix.rflow.node.pack;

import com.cysalix.rflow.exception.BuildFailedException;
import com.cysalix.rflow.node.NodeOptionPanel;
import com.cysalix.rflow.node.base.SentenceNodeModel;

/**
 * 任意の構造のオプションパネルを構築するクラスです。<br />
 * 実際の生成に関しては抽象メソッド群を実装するだけですが、やや構造がわかりにくいかもしれません。
 * 
 */
public abstract class UIPackPanelBuilder {

  /**
   * オプションパネルを構築して取得します。
   * <br />
   * 実際の生成に関してはこのクラスの抽象メソッド群のメッソド実装に依存します。
   * 
   * @param model
   *          オプションを設定したい入力モデル
   * @return 生成したオプションパネル
   * @throws BuildFailedException
   *           生成途中に何らかのエラーが生じた場合
   */
  public NodeOptionPanel build(SentenceNodeModel model) throws BuildFailedException {
    // The hooks run on every build, so each panel gets new components.
    return new UINodeOptionPanel(model,
                                 getSetting(),
                                 getArgComponents(),
                                 getAssignCompIndex(),
                                 getPanelIndices(),
                                 getPanelTitles());
  }

  /**
   * オプションパネルの描画設定を取得します。
   * 
   * @return 描画設定のパラメータオブジェクト
   */
  protected UIPackPanelSetting getSetting() {
    // Subclasses override this to change the panel size; the default is 400x400.
    return new UIPackPanelSetting();
  }

  /**
   * オプションパネルに提示する引数設定コンポーネントを取得します。
   * 
   * @return 引数設定コンポーネント一覧配列
   * @throws BuildFailedException
   *           なんらかの原因で失敗した場合
   */
  protected abstract ArgComponent[] getArgComponents() throws BuildFailedException;

  /**
   * 上記の引数設定コンポーネントのうち、変数代入を使用するものが含まれている場合、そのインデックスを取得します。<br />
   * 一つもない場合は-1を返します。
   * 
   * @return 変数代入の設定コンポーネントの配列上のインデックス
   */
  protected abstract int getAssignCompIndex();

  /**
   * 上記の引数設定コンポーネントのうち、新しく配置を配置を始める位置のインデックス。<br />
   * つまりコレがタブ表示にする場合、一つのパネル内に含まれるインデックスのまとまりになります。<br />
   * 必ず先頭の0が含まれていなければなりません。
   * 
   * @return 引数設定コンポーネントのインデックス
   */
  protected abstract int[] getPanelIndices();

  /**
   * 上記の配置のまとまりごとに対応するタイトル配列を取得します。
   * <p>
   * 必ず上記のインデックスと同じ長さの配列を返してください。
   * </p>
   * 
   * @return 各配置に対応するタイトルのリスト
   */
  protected abstract String[] getPanelTitles();

}
