/*
 * Defines the built-in UI node packs, each made of model data plus an anonymous panel builder.
 * getPacks returns the read.table pack and the lm pack, in that order. Each builder builds fresh
 * argument components whenever a panel is built, so panels never share components.
 */
package com.cysalix.rflow.node.pack;

import com.cysalix.rflow.node.ArgComponent;
import com.cysalix.rflow.node.DefaultArgComponents;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("boxing")
public class UIModelPackFactory {

	public static UIModelPack[] getPacks() {
		return new UIModelPack[] {
				createReadTable(),
						createLm()
				};
	}

	public static UIModelPack createReadTable() {
		UINodeModelData data = new UINodeModelData("read.table", "ファイル入力");
		UINodeOptionPanelBuilder builder = new UINodeOptionPanelBuilder() {

			@Override
			protected ArgComponent getSymbolArgComponent() {
				return DefaultArgComponents.createSymbolInput("データフレーム名");
			}

			@Override
			protected ArgComponent[] getArgComponents() {
				// The trailing true is passed to the file input and the sep radio group alike; its
				// meaning is left to DefaultArgComponents.
				DefaultArgComponents.ACFileInput file = DefaultArgComponents.createFileInput("file", "ファイル", true);
				String[] labels = new String[] { "タブ", "カンマ", "スペース", "その他" };
				// The values pair with the labels by index and are R string literals for tab,
				// comma and space; the fourth label maps to null.
				String[] values = new String[] { "\"\\t\"", "\",\"", "\" \"", null };
				DefaultArgComponents.ACRadioButtons sep = DefaultArgComponents.createRadioButton("sep", "区切り文字", labels, values, true);

				DefaultArgComponents.ACCheckBox checkBox = DefaultArgComponents.createCheckBox("header", "1行目を変数名として読み込む");

				file.setPreferredSize(new Dimension(350, 20));
				// Preferred and maximum are both set to 300 by 60 so the vertical BoxLayout of the
				// panel does not stretch the radio group.
				sep.setPreferredSize(new Dimension(300, 60));
				sep.setMaximumSize(new Dimension(300, 60));

				return new ArgComponent[] { file, sep, checkBox };
			}
		};

		return new UIModelPack(data, builder);
	}

	public static UIModelPack createLm() {
		UINodeModelData data = new UINodeModelData("lm", "線形回帰");
		UINodeOptionPanelBuilder builder = new UINodeOptionPanelBuilder() {

			@Override
			protected ArgComponent getSymbolArgComponent() {
				return DefaultArgComponents.createSymbolInput("結果の代入先");
			}

			@Override
			protected ArgComponent[] getArgComponents() {
				List<ArgComponent> list = new ArrayList<ArgComponent>();
				// A formula editor bound to the "formula" and "data" parameters; it is the only
				// argument component this node has.
				list.add(DefaultArgComponents.createSimpleFormulaEditor("formula", "data", "式", "Y", "X"));
				return list.toArray(new ArgComponent[0]);
			}
		};

		return new UIModelPack(data, builder);

	}
}
