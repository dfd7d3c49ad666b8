#!/usr/bin/env bash
# Starts the program from the build (mvn -B package -DskipTests first).
# Exit code 2 asks for a restart (RflowActions.restart).
cd "$(dirname "$0")"
export R_HOME=${R_HOME:-/usr/lib/R}
# R's own environment, as R's start script sets it (Debian keeps share, include and doc out of R_HOME).
eval "$(grep -E '^R_(SHARE|INCLUDE|DOC)_DIR=' "$R_HOME/bin/R")"
export R_SHARE_DIR R_INCLUDE_DIR R_DOC_DIR
RJAVA=/usr/lib/R/site-library/rJava
CP="$PWD/target/classes:$(cat target/classpath.txt):$RJAVA/java/boot"
while true; do
  java -Djava.library.path="$RJAVA/jri" -cp "$CP" com.cysalix.rflow.Rflow "$@"
  rc=$?
  [ $rc -eq 2 ] || exit $rc
done
