#!/usr/bin/env bash
# Console on the app: runs it under Robolectric against the stand-in server (stubs/server),
# driven by lines on stdin (type ID TEXT | tap ID | wait SECONDS | back | quit).
#   ./console.sh                                 login page (com.torronix.NativeLogin)
#   ./console.sh meeting-room KEY=VALUE ...      com.torronix.conference.MeetingRoom; KEY is an
#       intent extra (jwttoken, dispname, roomnumber, bandwidth, myid), or room=R name=N for
#       roomnumber, dispname, a jwttoken and a random myid; --deny denies camera and microphone.
#   ./console.sh p2p [room=R]                    alice and bob in one P2P call (P2PExample), both
#       screens printed; commands also p2p pause|resume|mute|unmute|switch|leave|remove alice|bob.
cd "$(dirname "$0")" || exit 1
screen=login
props=()
for a in "$@"; do
  case "$a" in
    --deny) props+=(-Dconsole.deny=true) ;;
    login|meeting-room|p2p) screen=$a ;;
    *=*) props+=("-Dconsole.extra.$a") ;;
    *) echo "usage: $0 [meeting-room [--deny] [KEY=VALUE ...] | p2p [room=R]]" >&2; exit 2 ;;
  esac
done
mvn -q -o test-compile >/dev/null 2>&1 || mvn -q test-compile || exit 1
if [ ! target/console.cp -nt pom.xml ]; then
  cp=(dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/console.cp)
  mvn -q -o "${cp[@]}" >/dev/null 2>&1 || mvn -q "${cp[@]}" || exit 1
fi
status() { curl -sf -o /dev/null http://127.0.0.1:3030/control/status; }
if ! status; then
  [ -d stubs/server/node_modules ] || (cd stubs/server && npm ci --silent) || exit 1
  PORT=3030 node stubs/server/server.js >>target/stand-in-server.log 2>&1 &
  server=$!
  trap 'kill $server' EXIT
  for _ in $(seq 100); do status && break; sleep 0.1; done
fi
java -cp "target/test-classes:target/classes:$(cat target/console.cp)" -Drobolectric.usePreinstrumentedJars=false \
  -Dconsole.screen=$screen "${props[@]}" org.junit.runner.JUnitCore com.torronix.console.AppConsole
