package com.cysalix.rflow.ui.common.component;

/**
 * 確認なダイアログ表示インタフェース。
 * プログラム内からユーザーへの確認メッセージ用。
 */
public interface ChoiceHandler
{
	/** 質問メッセージ */
	public static final int QUESTION_MESSAGE = 0;

	/** エラーメッセージ */
	public static final int ERROR_MESSAGE = 1;

	/** 警告メッセージ */
	public static final int WARNING_MESSAGE = 2;

	/** OK=0, Cancel=1 */
	public static final int OK_CANCEL_OPTION = 0;

	/** OK を選択 */
	public static final int OK_OPTION = 0;

	/** キャンセル を選択 */
	public static final int CANCEL_OPTION = 1;

	/**
	 * ダイアログを表示してユーザーからの入力を受け取る。
	 * @param message 表示メッセージ
	 * @param optionType ダイアログのボタン（OK=0, Cancel=1）
	 * @param messageType メッセージダイアログの種別（ERROR, WARNING など）
	 */
	public int makeChoice(String message, int optionType, int messageType);
}
