#!/usr/bin/env bash
# Unpacks the libraries that maven-dependency-plugin copied to target/deps: the classes of every
# AAR (classes.jar, libs/*.jar) and jar go to target/classes, each AAR's res/ to target/res/<package>
# (mended for Debian's aapt v1), and the AARs' packages to target/packages.txt.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aar res packages.txt && mkdir -p aar res classes
for f in deps/*; do
  case "$f" in
    *.aar)
      d=aar/$(basename "$f" .aar)
      unzip -qo "$f" -d "$d"
      for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ ! -f "$j" ] || unzip -qo "$j" -d classes -x "META-INF/*" >/dev/null 2>&1 || [ $? -eq 11 ]
      done
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
      echo "$pkg" >> packages.txt
      if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then cp -r "$d/res" "res/$pkg"; fi ;;
    *.jar)
      unzip -qo "$f" -d classes -x "META-INF/*" >/dev/null 2>&1 || [ $? -eq 11 ] ;;
  esac
done
# aapt v1 wants <item type="id">, no format on android: attributes, and @+id/ for ids it meets first.
find res -path '*/values*' -name '*.xml' -exec perl -0pi -e \
  's#<id ([^>]*?)\s*/>#<item type="id" $1/>#g; s#<id ([^>]*?)>\s*</id>#<item type="id" $1/>#g; s#(<attr name="android:[^"]*")\s+format="[^"]*"#$1#g; s#<attr format="[^"]*"\s+(name="android:[^"]*")#<attr $1#g' {} +
find res -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
