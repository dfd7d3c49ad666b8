/*
 * Builds SupportControl instances whose getSupportWords is backed by RCommand, in one of two
 * forms: by listIndex and the typed word, or by a filter function alone.
 */
package com.cysalix.rflow.tool;

import com.cysalix.rflow.RCommand;
import com.cysalix.rflow.util.RObjFilter;

import javax.swing.text.JTextComponent;

/**
 * SupportControlを各種テキストに設定するファクトリー。
 *
 */
public class SupportedInputFactory {

    /**
     * テキストに関数、キーワードなどのサポートをつけます。
     */
    public static SupportControl setFunctionSupport(JTextComponent tc){
        SupportControl supportControl=new SupportControl(tc) {

            @Override
            protected String[] getSupportWords(String input,int listIndex) {
                // Index 1 is set by Ctrl+Space when nothing precedes the caret, and asks for the
                // global list; any other index asks for candidates for the typed word.
                switch (listIndex) {
                case 1:
                    return RCommand.supportListGlobal(input);
                default:
                    return RCommand.supportList(input);
                }
            }
        };
        return supportControl;
    }

    /**
     * テキストに関数、キーワードなどのサポートをつけます。補完対象をフィルターします。
     */
    public static SupportControl setFunctionSupport(JTextComponent tc,final RObjFilter filter){
        SupportControl supportControl=new SupportControl(tc) {

            @Override
            protected String[] getSupportWords(String input,int listIndex) {
                // The typed word and list index are ignored, so the same filtered candidates
                // appear wherever the caret is.
                return RCommand.getObjectsFiltered(filter.getFilterFunction());
            }
        };
        return supportControl;
    }

}
