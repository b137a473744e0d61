#!/usr/bin/env bash
# Makes R and the resource package for the Robolectric host with Debian's aapt:
# the app's res/ plus each unpacked AAR's res/, an R class for the app and for each AAR's package,
# the AARs' classes in target/classes (androidx.test:monitor's in target/test-classes), and
# com/android/tools/test_config.properties, which points Robolectric at the package.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
target=$root/target
aars=$target/aars
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

res_args=() packages=()
for file in "$aars"/*.aar; do
    name=$(basename "$file" .aar)
    aar=$aars/$name/
    rm -rf "$aar" && unzip -qo "$file" -d "$aar"
    dest=$target/classes
    [[ $name = androidx.test.* ]] && dest=$target/test-classes
    for jar in "$aar"classes.jar "$aar"libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
    done
    [[ $name = androidx.test.* ]] && continue
    [ -d "$aar"res ] && res_args+=(-S "$aar"res)
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar"AndroidManifest.xml | head -n 1)
    [ -n "$pkg" ] && packages+=("$pkg")
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$root/src/main/AndroidManifest.xml" \
    -S "$root/src/main/res" "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" \
    ${extra:+--extra-packages "$extra"} \
    -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.yb.loc
PROPS
