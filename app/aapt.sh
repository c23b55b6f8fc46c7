#!/usr/bin/env bash
# Links the app's resources with those of the unpacked libraries through Debian's aapt (v1):
#  - target/resources.ap_ and test_config.properties, which Robolectric reads;
#  - R.java for the manifest's package, with R classes of the same fields for com.rocket.app,
#    com.github.kr328.clash and every library package (their nested classes extend the app's).
set -euo pipefail
cd "$(dirname "$0")"
framework=/usr/share/android-framework-res/framework-res.apk
libs=../android-libs/target
gen=target/generated-sources/r
rm -rf "$gen" && mkdir -p "$gen" target/test-classes/com/android/tools
res_args=(-S ../src/main/res)
for d in "$libs"/res/*; do res_args+=(-S "$d"); done
aapt package -f -m --auto-add-overlay --no-version-vectors -M ../src/main/AndroidManifest.xml "${res_args[@]}" \
  -I "$framework" -J "$gen" -F target/resources.ap_
app=com.rocket.ef792a2e0dbdf51
r="$gen/${app//.//}/R.java"
# The app's fields stay constant; its nested classes are opened so the other R classes can extend them.
sed -i 's/public static final class/public static class/' "$r"
types=$(sed -n -E 's/.*public static class ([a-z_]+) \{.*/\1/p' "$r")
for pkg in com.rocket.app com.github.kr328.clash $(cat "$libs/packages.txt"); do
  out="$gen/${pkg//.//}/R.java"
  mkdir -p "$(dirname "$out")"
  { echo "package $pkg;"; echo "public final class R {"
    for t in $types; do echo "  public static final class $t extends $app.R.$t {}"; done
    echo "}"; } > "$out"
done
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$(pwd)/../src/main/AndroidManifest.xml
android_resource_apk=$(pwd)/target/resources.ap_
android_merged_assets=$(pwd)/target/assets
android_custom_package=$app
PROPS
