#!/usr/bin/env bash
# Starts a stand-in from stubs/ on this machine, after building:
#   bash stubs/run.sh server [PORT] [PASSWORD]          Tormelio server stand-in (HTTPS)
#   bash stubs/run.sh release FILE [PORT] [VERSION_CODE] release server stand-in (HTTP)
#   bash stubs/run.sh phone [UPDATE_URL]                the phone: MainActivity under Robolectric
set -euo pipefail
cd "$(dirname "$0")/.."
[ -f target/stub-classpath.txt ] && [ -z "${REBUILD:-}" ] ||
  mvn -B -q -DskipTests test-compile dependency:build-classpath \
    -Dmdep.outputFile=target/stub-classpath.txt -Dmdep.includeScope=test >&2
cp="target/test-classes:target/classes:$(cat target/stub-classpath.txt)"
what=${1:?server, release or phone}; shift
case "$what" in
  server) exec java -cp "$cp" dev.tormelio.stubs.TormelioServerStub "$@" ;;
  release) exec java -cp "$cp" dev.tormelio.stubs.ReleaseServerStub "$@" ;;
  phone) exec java -Drobolectric.usePreinstrumentedJars=false ${1:+-Dtormelio.update.url=$1} \
      -cp "$cp" dev.tormelio.stubs.PhoneStandIn ;;
  *) echo "unknown stand-in: $what" >&2; exit 2 ;;
esac
