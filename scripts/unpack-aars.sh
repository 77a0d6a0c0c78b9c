#!/usr/bin/env bash
# Unpacks each AAR in $1 beside itself, and its classes.jar and libs/*.jar into $2.
set -e
mkdir -p "$2"
for aar in "$1"/*.aar; do
  dir=${aar%.aar}
  [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
  done
done
