/*
 * User-settable properties common to all nodes: an appearance group, where null means the default
 * look, and a comment. copy gives a new holder that others can edit without affecting this one.
 * equals compares comment and group through ObjectUtilities.equals.
 */
package com.cysalix.rflow.node;

import com.cysalix.rflow.group.AppearanceGroup;
import com.cysalix.rflow.util.ObjectUtilities;

/**
 * ユーザーが設定可能なノード共通のプロパティです。
 *
 */
public class NodeProperty {
	private AppearanceGroup group;
	private String comment;
	
	public NodeProperty() {
	}
	
	private NodeProperty(NodeProperty property) {
		// The group reference is shared rather than copied, so copies point to the same
		// AppearanceGroup object.
		group	= property.getAppearanceGroup();
		if (property.getComment() != null) {
			comment	= new String(property.getComment());
		}
	}
	
	/**
	 * ノードの外観グループを返します。
	 * 
	 * @return 外観グループ  nullは未設定を表します。
	 */
	public AppearanceGroup getAppearanceGroup() {
		return group;
	}
	
	/**
	 * ノードの外観グループを設定します。
	 * nullを指定すると未設定に戻ります。
	 * 
	 * @param group 外観グループ
	 */
	public void setAppearanceGroup(AppearanceGroup group) {
		this.group	= group;
	}
	
	/**
	 * コメントを返します。
	 * 
	 * @return コメント
	 */
	public String getComment() {
		return comment;
	}
	
	/**
	 * コメントを設定します。
	 * 
	 * @param comment コメント
	 */
	public void setComment(String comment) {
		this.comment	= comment;
	}
	
	public NodeProperty copy() {
		return new NodeProperty(this);
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		
		if (!(obj instanceof NodeProperty)) {
			return false;
		}
		
		NodeProperty np	= (NodeProperty)obj;
		
		// Only comment and group take part, so two holders with the same values are equal even
		// when they are different objects.
		if (!ObjectUtilities.equals(getComment(), np.getComment())) {
			return false;
		}
		
		if (!ObjectUtilities.equals(getAppearanceGroup(), np.getAppearanceGroup())) {
			return false;
		}
		
		return true;
	}
}
