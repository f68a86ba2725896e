#!/usr/bin/env bash
# Run by Maven (antrun) in target/: unpacks each AAR that copy-dependencies put in target/aar, puts
# its classes in target/classes and compiles all resources with Debian's aapt into R
# (generated-sources/r) and resources.ap_, which Robolectric reads through test_config.properties.
set -e
mkdir -p classes generated-sources/r
res=''; pkgs=''
for a in aar/*.aar; do
  d=${a%.aar}; rm -rf "$d"; unzip -qo "$a" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d classes -x 'META-INF/*'; fi
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    # Debian's aapt rejects <id name="x"/>.
    if [ -f "$d/res/values/values.xml" ]; then
      sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' "$d/res/values/values.xml"
    fi
    res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
  fi
done
aapt package -f -m --auto-add-overlay -J generated-sources/r -M ../src/main/AndroidManifest.xml \
  -S ../src/main/res $res -I /usr/share/android-framework-res/framework-res.apk \
  -F resources.ap_ --extra-packages "${pkgs#:}"
