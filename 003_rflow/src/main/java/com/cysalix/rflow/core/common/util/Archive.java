package com.cysalix.rflow.core.common.util;

/** archive file type or compress algorithm */
public enum Archive{
	/** PKZip archive */
	ZIP,
	/** GNU zip archive */
	GZIP
}
