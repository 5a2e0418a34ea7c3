#!/usr/bin/env bash
# Unpacks the AARs in $1: their classes into $2, their res/ and R.txt into $3/<name>/.
set -euo pipefail
aars=$1 classes=$2 res=$3
mkdir -p "$classes" "$res"
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  work=$(mktemp -d)
  unzip -qo "$aar" -d "$work"
  for jar in "$work"/classes.jar "$work"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
  done
  if [ -d "$work/res" ] || [ -s "$work/R.txt" ]; then
    rm -rf "$res/$name"; mkdir -p "$res/$name"
    [ -d "$work/res" ] && cp -r "$work/res" "$res/$name/res"
    [ -f "$work/R.txt" ] && cp "$work/R.txt" "$res/$name/R.txt"
    [ -f "$work/AndroidManifest.xml" ] && cp "$work/AndroidManifest.xml" "$res/$name/"
  fi
  rm -rf "$work"
done
