package com.cysalix.rflow.exception;

/**
 * コマンドの解析に失敗したことを知らせます。
 */
public class IncompatibleCommandException extends Exception {
}
