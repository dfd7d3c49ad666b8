package com.cysalix.rflow.ui.common.util;

import javax.swing.Icon;

/**
 * 객체에 대한 아이콘 제공자
 */
@Deprecated
public interface IconSupport {

	/**
	 * 객체에 대한 아이콘 반환
	 */
    Icon getIcon(Object object);    
    
}
