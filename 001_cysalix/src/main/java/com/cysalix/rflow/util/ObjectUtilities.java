package com.cysalix.rflow.util;

/**
 * オブジェクト関連の汎用処理
 */
public class ObjectUtilities {
    /**
     * オブジェクトの同値性を返します。
     * 
     * @param <A> 型
     * @param o1 比較対象オブジェクト
     * @param o2 比較対象オブジェクト
     * @return 同値なら<code>true</code>
     */
    public static <A> boolean equals(A o1, A o2) {
        return (o1 == null) ? (o2 == null) : o1.equals(o2);
    }
}
