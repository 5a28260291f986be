#!/usr/bin/env bash
# Unpacks the AARs Maven resolved, merges their classes into the output folders, compiles their
# resources and the app's with aapt2, and links them into target/aapt/resources.ap_ and R.java.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t=$base/target; aar=$t/aar; out=$t/aapt; gen=$t/generated-sources/aapt
fw=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
mkdir -p "$aar" "$out" "$gen" "$t/classes" "$t/test-classes"
unpack() { # $1 aar path -> prints unpack dir
  local n; n=$(basename "$1" .aar); local d=$aar/$n
  if [ ! -f "$d/.done" ]; then
    rm -rf "$d"; mkdir -p "$d"; (cd "$d" && unzip -qo "$1")
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then aapt2 compile --dir "$d/res" -o "$d/res.flata"; fi
    touch "$d/.done"
  fi
  echo "$d"
}
merge() { # $1 list file, $2 classes dir
  local list=$1 dest=$2 stamp=$2/.aar-list
  [ -f "$stamp" ] && cmp -s "$list" "$stamp" && return 0
  if [ -f "$stamp" ]; then for d in $(tr ':' ' ' < "$stamp"); do :; done; rm -rf "$dest"/androidx "$dest"/com/google "$dest"/com/tencent "$dest"/com/alipay "$dest"/com/ta "$dest"/com/ut "$dest"/org/json 2>/dev/null || true; fi
  for a in $(tr ':' ' ' < "$list"); do
    local d; d=$(unpack "$a")
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] && (cd "$dest" && unzip -qo "$j" -x "META-INF/*" module-info.class 2>/dev/null || true)
    done
  done
  cp "$list" "$stamp"
}
touch "$aar/main-aars.txt" "$aar/test-aars.txt"
merge "$aar/main-aars.txt" "$t/classes"
tr ':' '\n' < "$aar/test-aars.txt" | grep -vxF -f <(tr ':' '\n' < "$aar/main-aars.txt") | paste -sd: > "$aar/test-only.txt" || true
merge "$aar/test-only.txt" "$t/test-classes"
# link only when the app's resources, the manifest or the AAR list changed
sum=$( (cat "$aar/main-aars.txt"; find "$base/src/main/res" "$base/src/main/AndroidManifest.xml" -type f -exec md5sum {} + | sort) | md5sum)
[ -f "$out/sum" ] && [ "$(cat "$out/sum")" = "$sum" ] && [ -f "$out/resources.ap_" ] && exit 0
rm -f "$out/app-res.flata"
aapt2 compile --dir "$base/src/main/res" -o "$out/app-res.flata"
libs=(); pkgs=()
for a in $(tr ':' ' ' < "$aar/main-aars.txt"); do
  d=$(unpack "$a")
  [ -f "$d/res.flata" ] && libs=("-R" "$d/res.flata" "${libs[@]}")
  if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
rm -rf "$gen"; mkdir -p "$gen"
aapt2 link -o "$out/resources.ap_" --manifest "$base/src/main/AndroidManifest.xml" -I "$fw" --auto-add-overlay \
  --java "$gen" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" "${libs[@]}" -R "$out/app-res.flata"
echo "$sum" > "$out/sum"
