#!/bin/sh
# Startup script of PD Central.  When the config file asks for an external
# database or probe, PD Central runs it to start and stop them as processes
# of their own:
#   -startDB     starts the HSQLDB server on <root>/pdAE/database/pd (port 9001)
#   -stopDB      shuts that server down
#   -startProbe  starts the local netpath probe
#   -stopProbe   stops it
# <root> is the folder that holds pdAE/bin/ with this script; java and the
# program come as in the README's start command: java from the PATH (or
# JAVA_HOME) and target/pdcentral.jar beside the script's real location.
ROOT=$(cd "$(dirname "$0")/../.." && pwd)
JAR=$(cd "$(dirname "$(readlink -f "$0")")/../.." && pwd)/target/pdcentral.jar
JAVA=${JAVA_HOME:+$JAVA_HOME/bin/}java
mkdir -p "$ROOT/pdAE/log"

case "$1" in
-startDB)
	"$JAVA" -cp "$JAR" org.hsqldb.Server -database.0 "file:$ROOT/pdAE/database/pd" \
		< /dev/null >> "$ROOT/pdAE/log/database.log" 2>&1 &
	;;
-stopDB)
	"$JAVA" -cp "$JAR" org.hsqldb.util.ShutdownServer
	;;
-startProbe)
	"$JAVA" -Dpd.root="$ROOT" -cp "$JAR" com.hp.ov.pd.netpath.NPProbe \
		< /dev/null >> "$ROOT/pdAE/log/probe.log" 2>&1 &
	echo $! > "$ROOT/pdAE/probe.pid"
	;;
-stopProbe)
	kill "$(cat "$ROOT/pdAE/probe.pid")" && rm -f "$ROOT/pdAE/probe.pid"
	;;
*)
	echo "usage: $0 -startDB | -stopDB | -startProbe | -stopProbe" >&2
	exit 1
	;;
esac
