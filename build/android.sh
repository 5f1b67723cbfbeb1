#!/usr/bin/env bash
# Android build steps that Maven has no plugin for: unpack the AARs that maven-dependency-plugin
# copied to target/aars (classes into target/classes or target/test-classes), link the app's
# resources with theirs through Debian's aapt (R.java and target/resources.ap_), write BuildConfig
# and the test_config.properties through which Robolectric finds the linked resources.
# Usage: build/android.sh <build type>
set -euo pipefail
cd "$(dirname "$0")/.."
target=$PWD/target
gen=$target/generated-sources/android
mkdir -p "$gen" "$target/classes" "$target/test-classes/com/android/tools"

res_args=(-S src/main/res)
packages=()
for scope in compile test; do
    [ "$scope" = compile ] && classes=$target/classes || classes=$target/test-classes
    for aar in "$target/aars/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        dir=${aar%.aar}
        rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
        if [ "$scope" = compile ]; then
            [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
            if [ -s "$dir/R.txt" ]; then
                packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
            fi
        fi
    done
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$gen" --extra-packages "$extra" \
    -F "$target/resources.ap_"

mkdir -p "$gen/com/torritro/hr_monitor"
cat > "$gen/com/torritro/hr_monitor/BuildConfig.java" <<JAVA
package com.torritro.hr_monitor;

public final class BuildConfig {
    public static final String BUILD_TYPE = "$1";
}
JAVA

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.torritro.hr_monitor
PROPS
