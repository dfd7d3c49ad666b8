#!/usr/bin/env bash
# Starts the program from the build (mvn -B package -DskipTests first).
# Exit code 2 asks for a restart (RflowActions.restart).
cd "$(dirname "$0")"
export R_HOME=${R_HOME:-/usr/lib/R}
RJAVA=/usr/lib/R/site-library/rJava
CP="$PWD/target/classes:$(cat target/classpath.txt):$RJAVA/java/boot"
while true; do
  java -Djava.library.path="$RJAVA/jri" -cp "$CP" com.cysalix.rflow.Rflow "$@"
  rc=$?
  [ $rc -eq 2 ] || exit $rc
done
