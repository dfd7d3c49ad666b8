package com.cysalix.rflow.ui.common.util;

import java.awt.Component;

/**
 * HorizontalLayout의 구성컴포넌트에 대한 배치 정보(너비고정/너비가중형)를 정의
 */
public class HorizontalLayoutConstraints {

	/** 디폴트 */
	public static final int TYPE_NONE = 0;
	/** preferredSize 방식 */
	public static final int TYPE_PREFERRED = 1;

	int type = TYPE_NONE;
	int width = -1;
	float weight = 1;

	/** constraint가 너비고정형인지 여부 */
	public boolean isFixedWidth() {
		// Width 0 counts as fixed, and only a negative width with TYPE_NONE means weighted.
		if (this.type == TYPE_NONE && this.width < 0) {
			return false;
		}
		return true;
	}

	/**
	 * 고정너비 값을 반환
	 * @param comp 컴포넌트객체 (구성컴포넌트에 대해 preferredSize 방식인 경우 사용)
	 * @return 픽셀사이즈
	 */
	public int getFixedWidth(Component comp) {
		switch (this.type) {
		case TYPE_PREFERRED:
			// For TYPE_PREFERRED the stored width is ignored and comp must not be null.
			return comp.getPreferredSize().width;
		default:
			return this.width;
		}
	}

	/**
	 * 너비가중형 constraint의 가중치를 반환
	 */
	public float getWeight() {
		return this.weight;
	}
}
