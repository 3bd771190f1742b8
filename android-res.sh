#!/usr/bin/env bash
# Run by the Maven build in target/: unpacks every AAR that Maven copied to aar/, puts its classes in classes/,
# and makes R for the app and every library, and the resources apk, with one aapt run.
# Usage: android-res.sh PROJECT_DIR FRAMEWORK_RES_APK
set -e
packages=''
res=''
for f in aar/*.aar; do
  d=${f%.aar}
  python3 -m zipfile -e "$f" "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then python3 -m zipfile -e "$j" classes; fi
  done
  packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
  if [ -d "$d/res" ]; then
    # Debian's aapt reads an id only as an item
    grep -rl '<id name=' "$d/res" | xargs -r sed -i 's/<id name=/<item type="id" name=/'
    res="$res -S $d/res"
  fi
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M "$1/src/main/AndroidManifest.xml" -S "$1/src/main/res" $res \
  -I "$2" --extra-packages "${packages#:}" -J generated-sources/r -F resources.ap_
