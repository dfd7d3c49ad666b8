/*
 * Builds a SupportControl on the given text component whose candidates come from
 * RCommand.supportList for the fragment at the caret; constructing it already attaches all
 * listeners.
 */
package com.cysalix.rflow.tool;

import com.cysalix.rflow.RCommand;

import javax.swing.text.JTextComponent;

/**
 * バックエンドに応じて必要な実装情報・補足情報を提供しながら
 * SupportControlのインスタンスを生成する
 */
public class SupportedInputFactory {
	/**
	 * R関数に対するヘルプ提供をするコントロールコンポーネントを返す。
	 * @param tc
	 * @return
	 */
	public static SupportControl setFunctionSupport(JTextComponent tc){
		SupportControl sc = new SupportControl(tc) {
			@Override
			protected String[] getSupportWords(String target) {
				return RCommand.supportList(target);
			}
		};
		return sc;
	}
}
