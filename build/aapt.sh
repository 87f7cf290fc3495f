#!/bin/sh
# Links the app's resources with those of every unpacked AAR and writes one R.java per package.
# Arguments: project dir, build dir, framework-res.apk
set -e
base=$1 target=$2 framework=$3
set -- -S "$base/src/main/res"
packages=it.norbero.callforwarding_sdk
for d in "$target"/aar/*/; do
  [ -d "$d/res" ] && set -- "$@" -S "$d/res"
  if [ -s "$d/R.txt" ]; then
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
  fi
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" "$@" \
  --extra-packages "$packages" -J "$target/generated-sources/r" -F "$target/callforwarding.ap_"
