#!/usr/bin/env bash
# Starts the main program (com.renmetia.certmanager.StartCertManager) on this machine with the
# stand-ins of stubs/: builds if needed, prepares the run folder target/run (SoftHSM2 token linked at
# PKCS11Libs/ST/stpkcs11.so, Windows-store folder of the SunMSCAPI stand-in, update.cfg), starts the
# stand-in servers (update server on :8000, RA stand-in on :8081 reading ra/requests/, seeded from
# stubs/ra/requests/) and runs it with
# `java -cp` so that config.properties loads through the system class loader; Xvfb when no display.
set -euo pipefail
MAIN=com.renmetia.certmanager.StartCertManager # --jfxclient / --jfxclient2: the older DataFX client (Splash / Splash2)
case "${1:-}" in --jfxclient) MAIN=anf.jfxclient.Splash; shift;; --jfxclient2) MAIN=anf.jfxclient.Splash2; shift;; esac
ROOT=$(cd "$(dirname "$0")/.." && pwd)
RUN=${RUN_DIR:-$ROOT/target/run}
cd "$ROOT"
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
mkdir -p "$RUN/PKCS11Libs/ST" "$RUN/softhsm/tokens" "$RUN/WindowsStore"
ln -sf "$(find /usr/lib -name libsofthsm2.so | head -1)" "$RUN/PKCS11Libs/ST/stpkcs11.so"
export SOFTHSM2_CONF=$RUN/softhsm/softhsm2.conf
if [ ! -f "$SOFTHSM2_CONF" ]; then
  echo "directories.tokendir = $RUN/softhsm/tokens" > "$SOFTHSM2_CONF"
  softhsm2-util --init-token --free --label ANF --so-pin 12345678 --pin 1234 > /dev/null
fi
[ -f "$RUN/update.cfg" ] || printf 'service.url=http://localhost:8000\napp.id=certmanager\napp.name=Certificate Manager\napp.version=1.0.0\n' > "$RUN/update.cfg"
CP="$ROOT/target/classes:$(cat "$ROOT/target/classpath.txt")"
cd "$RUN"
# stand-in servers on localhost, stopped with the program
mkdir -p releases/certmanager/1.0.0 ra/requests
cp -n "$ROOT"/stubs/ra/requests/*.json ra/requests/ 2>/dev/null || true
java -cp "$CP" stubs.update.UpdateServer releases 8000 > update-server.log 2>&1 &
SERVERS=$!
java -cp "$CP" stubs.ra.RaServer ra/requests 8081 > ra-server.log 2>&1 &
SERVERS="$SERVERS $!"
trap 'kill $SERVERS 2>/dev/null' EXIT
CMD=(env trusted.url=http://localhost:8000/trusted-certs/trusted.zip java -Djava.security.properties="$ROOT/stubs/mscapi.security" -Dmscapi.store.dir="$RUN/WindowsStore"
  -cp "$CP" "$MAIN" "$@")
if [ -z "${DISPLAY:-}" ]; then xvfb-run -a -s "-screen 0 1280x800x24" "${CMD[@]}"; else "${CMD[@]}"; fi
