package com.cysalix.rflow.node.base;

/**
 * 各種制御系ノードのインターフェース
 * 
 * @deprecated インターフェースとして機能していないので不要
 */

@Deprecated
public interface ControlNodeModel {
}
