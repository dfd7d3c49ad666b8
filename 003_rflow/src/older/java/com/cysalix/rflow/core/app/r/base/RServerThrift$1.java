/*
 * Holds lookup tables that turn constants of the RServerThrift argument and result field enums
 * into small case numbers. Each array is indexed by a constant's ordinal() and sized to the enum's
 * values().length, so every ordinal is in range. The static block sets at most one entry per
 * table: COMMAND for the eval, idleEval and sendCommand argument tables, and SUCCESS for the eval
 * and idleEval result tables. Every other slot stays 0, including every slot of the startMainLoop,
 * stop and shutdown tables.
 */
package com.cysalix.rflow.core.app.r.base;

class RServerThrift$1 {
    /**
     * Declared final without an initializer, so each of these must be assigned exactly once in the
     * static block below.
     */
    static final int[] $SwitchMap$com$cysalix$rflow$core$app$r$base$RServerThrift$eval_args$_Fields;
    static final int[] $SwitchMap$com$cysalix$rflow$core$app$r$base$RServerThrift$eval_result$_Fields;
    static final int[] $SwitchMap$com$cysalix$rflow$core$app$r$base$RServerThrift$idleEval_args$_Fields;
    static final int[] $SwitchMap$com$cysalix$rflow$core$app$r$base$RServerThrift$idleEval_result$_Fields;
    static final int[] $SwitchMap$com$cysalix$rflow$core$app$r$base$RServerThrift$sendCommand_args$_Fields;
    static final int[] $SwitchMap$com$cysalix$rflow$core$app$r$base$RServerThrift$sendCommand_result$_Fields;
    static final int[] $SwitchMap$com$cysalix$rflow$core$app$r$base$RServerThrift$startMainLoop_args$_Fields;
    static final int[] $SwitchMap$com$cysalix$rflow$core$app$r$base$RServerThrift$startMainLoop_result$_Fields;
    static final int[] $SwitchMap$com$cysalix$rflow$core$app$r$base$RServerThrift$stop_args$_Fields;
    static final int[] $SwitchMap$com$cysalix$rflow$core$app$r$base$RServerThrift$stop_result$_Fields;
    static final int[] $SwitchMap$com$cysalix$rflow$core$app$r$base$RServerThrift$shutdown_args$_Fields;
    /**
     * Unlike the others it is created at its declaration, which runs before the static block; no
     * entry is ever set, so every slot reads 0.
     */
    static final int[] $SwitchMap$com$cysalix$rflow$core$app$r$base$RServerThrift$shutdown_result$_Fields = new int[RServerThrift.shutdown_result._Fields.values().length];

    static {
        // The shutdown, stop and startMainLoop tables are only allocated here; nothing writes into
        // them.
        $SwitchMap$com$cysalix$rflow$core$app$r$base$RServerThrift$shutdown_args$_Fields = new int[RServerThrift.shutdown_args._Fields.values().length];
        $SwitchMap$com$cysalix$rflow$core$app$r$base$RServerThrift$stop_result$_Fields = new int[RServerThrift.stop_result._Fields.values().length];
        $SwitchMap$com$cysalix$rflow$core$app$r$base$RServerThrift$stop_args$_Fields = new int[RServerThrift.stop_args._Fields.values().length];
        $SwitchMap$com$cysalix$rflow$core$app$r$base$RServerThrift$startMainLoop_result$_Fields = new int[RServerThrift.startMainLoop_result._Fields.values().length];
        $SwitchMap$com$cysalix$rflow$core$app$r$base$RServerThrift$startMainLoop_args$_Fields = new int[RServerThrift.startMainLoop_args._Fields.values().length];
        $SwitchMap$com$cysalix$rflow$core$app$r$base$RServerThrift$sendCommand_result$_Fields = new int[RServerThrift.sendCommand_result._Fields.values().length];
        $SwitchMap$com$cysalix$rflow$core$app$r$base$RServerThrift$sendCommand_args$_Fields = new int[RServerThrift.sendCommand_args._Fields.values().length];
        // NoSuchFieldError is thrown if the loaded enum no longer has the constant; the slot then
        // stays 0 and class initialization still succeeds instead of failing.
        try {
            // Whatever ordinal COMMAND has, say 0, slot 0 becomes 1 and every other slot of this
            // table stays 0.
            $SwitchMap$com$cysalix$rflow$core$app$r$base$RServerThrift$sendCommand_args$_Fields[RServerThrift.sendCommand_args._Fields.COMMAND.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$cysalix$rflow$core$app$r$base$RServerThrift$idleEval_result$_Fields = new int[RServerThrift.idleEval_result._Fields.values().length];
        try {
            $SwitchMap$com$cysalix$rflow$core$app$r$base$RServerThrift$idleEval_result$_Fields[RServerThrift.idleEval_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$cysalix$rflow$core$app$r$base$RServerThrift$idleEval_args$_Fields = new int[RServerThrift.idleEval_args._Fields.values().length];
        try {
            $SwitchMap$com$cysalix$rflow$core$app$r$base$RServerThrift$idleEval_args$_Fields[RServerThrift.idleEval_args._Fields.COMMAND.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // The eval tables follow the idleEval pattern, with one guarded write per table: SUCCESS
        // for the result and COMMAND for the arguments.
        $SwitchMap$com$cysalix$rflow$core$app$r$base$RServerThrift$eval_result$_Fields = new int[RServerThrift.eval_result._Fields.values().length];
        try {
            $SwitchMap$com$cysalix$rflow$core$app$r$base$RServerThrift$eval_result$_Fields[RServerThrift.eval_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$cysalix$rflow$core$app$r$base$RServerThrift$eval_args$_Fields = new int[RServerThrift.eval_args._Fields.values().length];
        try {
            $SwitchMap$com$cysalix$rflow$core$app$r$base$RServerThrift$eval_args$_Fields[RServerThrift.eval_args._Fields.COMMAND.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
    }
}
