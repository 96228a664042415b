#!/usr/bin/env bash
# ECU stand-in: a plain replacement for the engine ECU, a device that is not rebuilt here.
# It makes a pseudo-terminal pair with socat, links one end at LINK (jSerialComm lists it as
# "PTY Device") and, once the program opens that port, writes each record of RECORDS to the
# other end in the wire form the reader expects: the record with leading zeros put before its
# last field up to 161 characters, a line feed that the reader drops, then "\r"; DELAY_MS apart.
# RECORDS holds one record a line: the 12 comma-separated fields of the .ulr header, e.g.
#   2112,5,2400,45,1013,20,4.2,85,3.0,12.5,45,13.8
# Then it keeps the port open until stopped; the link goes when it ends.
# Usage: stubs/ecu-standin.sh RECORDS [LINK=/dev/ttyECU] [DELAY_MS=100]
set -euo pipefail

if [ -n "${ECU_FEED:-}" ]; then
    sleep 1 # jSerialComm flushes what comes in while it sets the port up
    while IFS= read -r rec || [ -n "$rec" ]; do
        [ -n "$rec" ] || continue
        zeros=$(printf '%*s' $((161 - ${#rec})) '' | tr ' ' 0)
        printf '%s,%s%s\n\r' "${rec%,*}" "$zeros" "${rec##*,}"
        sleep "$(printf '%d.%03d' $((ECU_DELAY / 1000)) $((ECU_DELAY % 1000)))"
    done < "$ECU_RECORDS"
    exec sleep infinity
fi

export ECU_RECORDS=$(realpath "$1") ECU_DELAY=${3:-100}
link=${2:-/dev/ttyECU}
trap 'rm -f "$link"' EXIT
ECU_FEED=1 socat PTY,link="$link",rawer,wait-slave EXEC:"$(realpath "$0")"
