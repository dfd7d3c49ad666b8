/*
 * A FlowError for an unconnected box; it stores no state, and its two-line message and its refusal
 * to execute come directly from the methods below.
 */
package com.cysalix.rflow.core.flow;

import com.cysalix.rflow.resource.Messages;

/**
 * Boxが接続されていないことを表し、専用のエラーメッセージを保持するクラスです。
 */
public class BoxConnectionError implements FlowError {

    /**
     * {@inheritDoc}
     * ここでは、"Error.box"の文言に加え、"Error.unconnected_box"の文言を返します。
     */
    @Override
    public String getErrorMessage() {
        return Messages.getString("Error.box") + "\n"
                + Messages.getString("Error.unconnected_box");
    }

    /**
     * 実行不可を意味するfalseを返します。
     */
    @Override
    public boolean isExecutable() {
        return false;
    }

}
