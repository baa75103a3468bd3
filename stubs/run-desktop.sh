#!/usr/bin/env bash
# Starts the program here with its stand-ins (not part of the program): an X display (Xvfb), a
# session bus (dbus-run-session) with the Secret Service (gnome-keyring), the tray host
# (stubs/sni-watcher.py) and Debian's notification daemon (dunst), a private bus in place of the
# system bus with GeoClue (stubs/geoclue.py, at the fixture's Amsterdam) and logind
# (stubs/logind.py), the server stand-in (stubs/server.py with every stubs/routes_*.py), and the
# browser stand-in (BROWSER=stubs/browser). The app runs with -Doc.dev.out=null (no sound card)
# and -Doc.origin at the server stand-in; its files go under target/run/home, its bundle folder
# (compose.application.resources.dir) is target/run/resources.
#   stubs/run-desktop.sh [app args]     build, start everything, run the app until it quits
#   stubs/run-desktop.sh again [args]   a second start in the same display, bus and files (or,
#                                       with none running, a bare start, e.g. for --selftest)
# target/run/env holds DISPLAY, XAUTHORITY and the bus addresses while it runs (for
# `import -window root`, playerctl, dunstctl, ...). Logs: target/run/*.log and
# target/run/home/state/talsatix/logs (XDG dirs under target/run/home).
set -e
cd "$(dirname "$0")/.."
RUN=$PWD/target/run
app() {
    exec java -cp "target/classes:$(cat target/cp.txt)" \
        -Doc.dev.out=null -Doc.origin="$OC_ORIGIN" -Dskiko.renderApi=SOFTWARE \
        -Dcompose.application.resources.dir="$RUN/resources" \
        --add-opens java.desktop/sun.awt.X11=ALL-UNNAMED \
        com.talsatix.desktop.MainKt "$@"
}
case "$1" in
again)
    shift
    set -a; [ ! -f "$RUN/env" ] || . "$RUN/env"; set +a
    app "$@" ;;
--inside)
    shift
    rm -f "$RUN/system-bus"
    SYSBUS=$(dbus-daemon --session --fork --print-pid --address="unix:path=$RUN/system-bus")
    export DBUS_SYSTEM_BUS_ADDRESS="unix:path=$RUN/system-bus"
    printf '52.37\n4.90\n0\n1000\n' >"$RUN/geolocation"
    GEOCLUE_STATIC_FILE="$RUN/geolocation" stubs/geoclue.py >"$RUN/geoclue.log" 2>&1 &
    stubs/logind.py >"$RUN/logind.log" 2>&1 &
    : >"$RUN/sni-watcher.log"; : >"$RUN/server.log"   # emptied before the starts: each run waits for its own lines
    stubs/sni-watcher.py >"$RUN/sni-watcher.log" 2>&1 & SNI=$!
    dunst >"$RUN/dunst.log" 2>&1 &
    python3 stubs/server.py --port 0 >"$RUN/server.log" 2>&1 & SERVER=$!
    await() { until grep -q "$2" "$RUN/$1.log"; do kill -0 "$3" || { cat "$RUN/$1.log"; exit 1; }; sleep 0.2; done; }
    await server "^listening on" $SERVER
    await sni-watcher "^ready" $SNI
    export OC_ORIGIN="http://127.0.0.1:$(sed -n 's/^listening on //p' "$RUN/server.log")"
    export BROWSER="$PWD/stubs/browser"
    export XDG_DATA_HOME="$RUN/home/data" XDG_CACHE_HOME="$RUN/home/cache" \
        XDG_STATE_HOME="$RUN/home/state" XDG_CONFIG_HOME="$RUN/home/config"
    # After the XDG folders: the keyring file (and, with no XDG_RUNTIME_DIR, the daemon's socket
    # folder, made only in an existing XDG_CACHE_HOME) goes under them, so each run keeps its own.
    mkdir -p "$XDG_CACHE_HOME"
    printf 'pw' | gnome-keyring-daemon --unlock --components=secrets >/dev/null 2>&1 || true
    env | grep -E '^(DISPLAY|XAUTHORITY|DBUS_SESSION_BUS_ADDRESS|DBUS_SYSTEM_BUS_ADDRESS|OC_ORIGIN|BROWSER|XDG_[A-Z]+_HOME)=' >"$RUN/env"
    echo "started: display $DISPLAY, server $OC_ORIGIN (target/run/env)"
    trap 'rm -f "$RUN/env"; kill $(jobs -p) $SYSBUS 2>/dev/null' EXIT
    (app "$@") ;;
*)
    mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
    # The app's bundle folder: the notices that ship (src/main/app-resources) and the video helper's stand-in.
    rm -rf "$RUN/resources"; mkdir -p "$RUN"; cp -r src/main/app-resources "$RUN/resources"
    ln -s "$PWD"/stubs/talsatix-video* "$RUN/resources/"
    exec xvfb-run -a -s '-screen 0 1280x1024x24' dbus-run-session -- "$0" --inside "$@" ;;
esac
