#!/bin/sh
# Unpacks the AARs that maven-dependency-plugin copied, puts their classes on the class path and
# runs Debian's aapt over the app's and the libraries' resources: R.java and target/resources.ap_.
set -e
cd "$(dirname "$0")/.."
target=$1
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"
unpack() { # aar, folder its classes go to
  dir=${1%.aar}
  mkdir -p "$dir"
  unzip -o -q "$1" classes.jar 'res/*' AndroidManifest.xml -d "$dir" >/dev/null 2>&1 || true  # 11: no res
  [ -f "$dir/classes.jar" ] && unzip -o -q "$dir/classes.jar" -d "$2"
  return 0
}
for aar in "$target"/aar/main/*.aar; do unpack "$aar" "$target/classes"; done
for aar in "$target"/aar/test/*.aar; do unpack "$aar" "$target/test-classes"; done

res="-S src/main/res"
packages=""
for dir in "$target"/aar/main/*/; do
  # aapt rejects <id name="x"/>, which lifecycle and savedstate write.
  [ -f "$dir/res/values/values.xml" ] && sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' "$dir/res/values/values.xml"
  [ -d "$dir/res" ] && res="$res -S $dir/res"
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  packages="$packages${packages:+:}$package"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$packages"
