/*
 * Holds lookup tables that turn the ordinal of a field constant from the RServerRpcInterface
 * argument and result types into a fixed number starting at 1. Each table is sized to its enum's
 * values().length, so every ordinal indexes within range. Each store is wrapped in a
 * NoSuchFieldError catch, so if a constant is missing from the loaded enum its slot stays 0 and
 * class initialization still succeeds. The numbers belong to each table separately, so the same
 * constant name can map to different numbers in different tables.
 */
package com.cysalix.rflow.core.app.r.base;

class RServerRpcInterface$1 {
   /**
    * Like the other fields left without an initializer here, this is assigned inside the static
    * block below.
    */
   static final int[] $SwitchMap$com$cysalix$rflow$core$app$r$base$RServerRpcInterface$eval_args$_Fields;
   static final int[] $SwitchMap$com$cysalix$rflow$core$app$r$base$RServerRpcInterface$eval_result$_Fields;
   static final int[] $SwitchMap$com$cysalix$rflow$core$app$r$base$RServerRpcInterface$idleEval_args$_Fields;
   static final int[] $SwitchMap$com$cysalix$rflow$core$app$r$base$RServerRpcInterface$idleEval_result$_Fields;
   static final int[] $SwitchMap$com$cysalix$rflow$core$app$r$base$RServerRpcInterface$timeoutEval_args$_Fields;
   static final int[] $SwitchMap$com$cysalix$rflow$core$app$r$base$RServerRpcInterface$timeoutEval_result$_Fields;
   static final int[] $SwitchMap$com$cysalix$rflow$core$app$r$base$RServerRpcInterface$startMainLoop_args$_Fields;
   static final int[] $SwitchMap$com$cysalix$rflow$core$app$r$base$RServerRpcInterface$startMainLoop_result$_Fields;
   static final int[] $SwitchMap$com$cysalix$rflow$core$app$r$base$RServerRpcInterface$stop_args$_Fields;
   static final int[] $SwitchMap$com$cysalix$rflow$core$app$r$base$RServerRpcInterface$stop_result$_Fields;
   static final int[] $SwitchMap$com$cysalix$rflow$core$app$r$base$RServerRpcInterface$shutdown_args$_Fields;
   static final int[] $SwitchMap$com$cysalix$rflow$core$app$r$base$RServerRpcInterface$shutdown_result$_Fields;
   static final int[] $SwitchMap$com$cysalix$rflow$core$app$r$base$RServerRpcInterface$rReadConsoleResponse_args$_Fields;
   static final int[] $SwitchMap$com$cysalix$rflow$core$app$r$base$RServerRpcInterface$rChooseFileResponse_args$_Fields;
   /**
    * This inline initializer runs before the static block because static initializers run in
    * textual order; the block then fills its POINT slot.
    */
   static final int[] $SwitchMap$com$cysalix$rflow$core$app$r$base$RServerRpcInterface$gdLocatorResponse_args$_Fields = new int[RServerRpcInterface.gdLocatorResponse_args._Fields.values().length];

   static {
      try {
         // Whatever ordinal POINT has, its slot holds 1, the only entry in this table.
         $SwitchMap$com$cysalix$rflow$core$app$r$base$RServerRpcInterface$gdLocatorResponse_args$_Fields[RServerRpcInterface.gdLocatorResponse_args._Fields.POINT.ordinal()] = 1;
      } catch (NoSuchFieldError e) {
      }
      // The table for the file-choice response maps its FILE constant to 1 and leaves any other
      // slot at 0.
      $SwitchMap$com$cysalix$rflow$core$app$r$base$RServerRpcInterface$rChooseFileResponse_args$_Fields = new int[RServerRpcInterface.rChooseFileResponse_args._Fields.values().length];
      try {
         $SwitchMap$com$cysalix$rflow$core$app$r$base$RServerRpcInterface$rChooseFileResponse_args$_Fields[RServerRpcInterface.rChooseFileResponse_args._Fields.FILE.ordinal()] = 1;
      } catch (NoSuchFieldError e) {
      }
      $SwitchMap$com$cysalix$rflow$core$app$r$base$RServerRpcInterface$rReadConsoleResponse_args$_Fields = new int[RServerRpcInterface.rReadConsoleResponse_args._Fields.values().length];
      try {
         $SwitchMap$com$cysalix$rflow$core$app$r$base$RServerRpcInterface$rReadConsoleResponse_args$_Fields[RServerRpcInterface.rReadConsoleResponse_args._Fields.COMMAND.ordinal()] = 1;
      } catch (NoSuchFieldError e) {
      }
      // These six tables for the shutdown, stop and startMainLoop argument and result types are
      // sized but never filled, so a lookup in any of them returns 0.
      $SwitchMap$com$cysalix$rflow$core$app$r$base$RServerRpcInterface$shutdown_result$_Fields = new int[RServerRpcInterface.shutdown_result._Fields.values().length];
      $SwitchMap$com$cysalix$rflow$core$app$r$base$RServerRpcInterface$shutdown_args$_Fields = new int[RServerRpcInterface.shutdown_args._Fields.values().length];
      $SwitchMap$com$cysalix$rflow$core$app$r$base$RServerRpcInterface$stop_result$_Fields = new int[RServerRpcInterface.stop_result._Fields.values().length];
      $SwitchMap$com$cysalix$rflow$core$app$r$base$RServerRpcInterface$stop_args$_Fields = new int[RServerRpcInterface.stop_args._Fields.values().length];
      $SwitchMap$com$cysalix$rflow$core$app$r$base$RServerRpcInterface$startMainLoop_result$_Fields = new int[RServerRpcInterface.startMainLoop_result._Fields.values().length];
      $SwitchMap$com$cysalix$rflow$core$app$r$base$RServerRpcInterface$startMainLoop_args$_Fields = new int[RServerRpcInterface.startMainLoop_args._Fields.values().length];
      $SwitchMap$com$cysalix$rflow$core$app$r$base$RServerRpcInterface$timeoutEval_result$_Fields = new int[RServerRpcInterface.timeoutEval_result._Fields.values().length];
      try {
         $SwitchMap$com$cysalix$rflow$core$app$r$base$RServerRpcInterface$timeoutEval_result$_Fields[RServerRpcInterface.timeoutEval_result._Fields.SUCCESS.ordinal()] = 1;
      } catch (NoSuchFieldError e) {
      }
      // Three constants get numbers in declaration order here: COMMAND 1, TIMEOUT 2, RESOLVE 3.
      $SwitchMap$com$cysalix$rflow$core$app$r$base$RServerRpcInterface$timeoutEval_args$_Fields = new int[RServerRpcInterface.timeoutEval_args._Fields.values().length];
      try {
         $SwitchMap$com$cysalix$rflow$core$app$r$base$RServerRpcInterface$timeoutEval_args$_Fields[RServerRpcInterface.timeoutEval_args._Fields.COMMAND.ordinal()] = 1;
      } catch (NoSuchFieldError e) {
      }
      try {
         $SwitchMap$com$cysalix$rflow$core$app$r$base$RServerRpcInterface$timeoutEval_args$_Fields[RServerRpcInterface.timeoutEval_args._Fields.TIMEOUT.ordinal()] = 2;
      } catch (NoSuchFieldError e) {
      }
      try {
         $SwitchMap$com$cysalix$rflow$core$app$r$base$RServerRpcInterface$timeoutEval_args$_Fields[RServerRpcInterface.timeoutEval_args._Fields.RESOLVE.ordinal()] = 3;
      } catch (NoSuchFieldError e) {
      }
      // The result table holds a single entry, SUCCESS 1.
      $SwitchMap$com$cysalix$rflow$core$app$r$base$RServerRpcInterface$idleEval_result$_Fields = new int[RServerRpcInterface.idleEval_result._Fields.values().length];
      try {
         $SwitchMap$com$cysalix$rflow$core$app$r$base$RServerRpcInterface$idleEval_result$_Fields[RServerRpcInterface.idleEval_result._Fields.SUCCESS.ordinal()] = 1;
      } catch (NoSuchFieldError e) {
      }
      // This table has only COMMAND 1 and RESOLVE 2, so RESOLVE maps to 2 here but to 3 in the
      // timeoutEval table above.
      $SwitchMap$com$cysalix$rflow$core$app$r$base$RServerRpcInterface$idleEval_args$_Fields = new int[RServerRpcInterface.idleEval_args._Fields.values().length];
      try {
         $SwitchMap$com$cysalix$rflow$core$app$r$base$RServerRpcInterface$idleEval_args$_Fields[RServerRpcInterface.idleEval_args._Fields.COMMAND.ordinal()] = 1;
      } catch (NoSuchFieldError e) {
      }
      try {
         $SwitchMap$com$cysalix$rflow$core$app$r$base$RServerRpcInterface$idleEval_args$_Fields[RServerRpcInterface.idleEval_args._Fields.RESOLVE.ordinal()] = 2;
      } catch (NoSuchFieldError e) {
      }
      // The eval result table follows the same pattern as the other result tables, with SUCCESS as
      // its only entry at 1.
      $SwitchMap$com$cysalix$rflow$core$app$r$base$RServerRpcInterface$eval_result$_Fields = new int[RServerRpcInterface.eval_result._Fields.values().length];
      try {
         $SwitchMap$com$cysalix$rflow$core$app$r$base$RServerRpcInterface$eval_result$_Fields[RServerRpcInterface.eval_result._Fields.SUCCESS.ordinal()] = 1;
      } catch (NoSuchFieldError e) {
      }
      // These eval arguments match the idleEval arguments: COMMAND 1 and RESOLVE 2.
      $SwitchMap$com$cysalix$rflow$core$app$r$base$RServerRpcInterface$eval_args$_Fields = new int[RServerRpcInterface.eval_args._Fields.values().length];
      try {
         $SwitchMap$com$cysalix$rflow$core$app$r$base$RServerRpcInterface$eval_args$_Fields[RServerRpcInterface.eval_args._Fields.COMMAND.ordinal()] = 1;
      } catch (NoSuchFieldError e) {
      }
      try {
         $SwitchMap$com$cysalix$rflow$core$app$r$base$RServerRpcInterface$eval_args$_Fields[RServerRpcInterface.eval_args._Fields.RESOLVE.ordinal()] = 2;
      } catch (NoSuchFieldError e) {
      }
   }
}
