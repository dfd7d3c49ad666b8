/*
 * Contract for the visuals a node supplies: a full icon, a small list icon, a background shape
 * that also serves for hit testing, and a glass shape that is left out of hit testing.
 */
package com.cysalix.rflow.flow.rendering;

import java.awt.Shape;

import javax.swing.Icon;

public interface NodeRenderInterface {
	/**
	 * ノードの表示に使うアイコンを取得する。
	 * 
	 * @return
	 */
	public abstract Icon getIcon();

	/**
	 * ノードの表示に使う、リストなどで一覧表示に使う小さなアイコンを取得する。
	 * 
	 * @return
	 */
	public abstract Icon getSmallIcon();

	/**
	 * ノードの背景の図形。ヒット判定にも使う。
	 * 
	 * @return
	 */
	public abstract Shape getShape();

	/**
	 * ノードのガラス部分の図形。ヒット判定に使わない部分。ラベルなどを表示する部分。
	 * 
	 * @return
	 */
	public abstract Shape getGlassShape();

}
