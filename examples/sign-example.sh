#!/usr/bin/env bash
# Runs the signing library example examples/SignExample.java on the files given: <pdf> <xml> <any file>.
# Builds if needed, prepares the run folder target/sign-example (SoftHSM2 token "ejemplo", PIN 1234, linked at
# PKCS11Libs/ST/stpkcs11.so), starts the stand-ins of stubs/ on localhost (timestamp authority :8090, TSL service
# :8091, OCSP responder :8092 answering revoked for the hex serials listed in target/sign-example/revoked.txt),
# runs the example with the settings that point the library at them, and stops them at the end.
set -euo pipefail
ROOT=$(cd "$(dirname "$0")/.." && pwd)
FILES=()
for f in "$@"; do FILES+=("$(realpath "$f")"); done
RUN=$ROOT/target/sign-example
cd "$ROOT"
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="$ROOT/target/classes:$(cat target/classpath.txt)"
rm -rf "$RUN/tokens" "$RUN/signed"
mkdir -p "$RUN/PKCS11Libs/ST" "$RUN/tokens"
cd "$RUN"
MODULE=$(find /usr/lib -name libsofthsm2.so | head -1)
ln -sf "$MODULE" PKCS11Libs/ST/stpkcs11.so
export SOFTHSM2_CONF=$RUN/softhsm2.conf
printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\n' "$RUN" > "$SOFTHSM2_CONF"
softhsm2-util --init-token --free --label ejemplo --so-pin 87654321 --pin 1234 > /dev/null
OCSP=-Dtestca.ocsp.url=http://localhost:8092/
java -cp "$CP" "$OCSP" stubs.tsa.TimestampAuthority 8090 > tsa.log 2>&1 &
PIDS=$!
java -cp "$CP" stubs.tsl.TslService 8091 > tsl.log 2>&1 &
PIDS="$PIDS $!"
java -cp "$CP" "$OCSP" stubs.ocsp.OcspResponder 8092 revoked.txt > ocsp.log 2>&1 &
PIDS="$PIDS $!"
trap 'kill $PIDS 2>/dev/null' EXIT
for port in 8090 8091 8092; do
  for i in $(seq 50); do (echo > /dev/tcp/127.0.0.1/$port) 2>/dev/null && break; sleep 0.2; done
done
env tsu.url=http://localhost:8090/ \
  java -cp "$CP" "$OCSP" -Docsp.url=http://localhost:8092/ -Dtsl.service.url=http://localhost:8091 "$ROOT/examples/SignExample.java" "${FILES[@]}" "$MODULE"
