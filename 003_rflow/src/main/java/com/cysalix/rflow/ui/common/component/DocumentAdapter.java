/*
 * Funnels all three DocumentListener notifications into one documentUpdate hook, so a subclass
 * overrides a single method to react to any edit.
 */
package com.cysalix.rflow.ui.common.component;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 *
 * <p>
 * <strong>DocumentListenerを簡単に利用できるアダプタクラスです。</strong><br>
 * documentUpdate()メソッドを実装することでDocumentListenerとして振る舞います。
 * </p>
 *
 */
public class DocumentAdapter implements DocumentListener {

    /**
     * 以下、DocumentListenerの実装。 いずれもすべてdocumentUpdateに処理を移譲する。
     */
    @Override
    public void changedUpdate(final DocumentEvent e) {
        // Attribute-only changes arrive here too, so documentUpdate also runs for style edits that
        // leave the text unchanged.
        documentUpdate(e);
    }

    @Override
    public void insertUpdate(final DocumentEvent e) {
        documentUpdate(e);
    }

    @Override
    public void removeUpdate(final DocumentEvent e) {
        documentUpdate(e);
    }

    /**
     * ドキュメントが編集された場合に呼ばれる。
     * @param e ドキュメント編集イベント
     */
    public void documentUpdate(final DocumentEvent e) {

    }
}
