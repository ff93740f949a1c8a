#!/usr/bin/env bash
# Runs one example with the Temurin JDK: examples/run.sh <main class> [args...]
set -e
cd "$(dirname "$0")/.."
export JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-* | sort -V | tail -1)
mvn -B -q install -DskipTests
mvn -B -q -pl examples dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
exec "$JAVA_HOME/bin/java" -cp "examples/target/classes:$(cat examples/target/classpath.txt)" "$@"
