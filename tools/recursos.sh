#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar (classes onto the class paths, res beside them)
# and compiles the app's and the libraries' resources with Debian's aapt, writing the libraries'
# R classes and Robolectric's test_config.properties. Called by the pom at generate-sources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/aar-res" "$T/generated-sources/r" "$T/aapt"
mkdir -p "$T/aapt" "$T/aar-res" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"

desempacar() { # $1 the AAR, $2 where its classes go
    local aar=$1 destino=$2 nombre tmp
    nombre=$(basename "$aar" .aar)
    tmp="$T/aar-res/$nombre"
    mkdir -p "$tmp"
    unzip -qo "$aar" 'classes.jar' 'libs/*.jar' 'res/*' 'R.txt' 'AndroidManifest.xml' -d "$tmp" 2>/dev/null || true
    for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$destino"
    done
    rm -rf "$tmp/classes.jar" "$tmp/libs"
}

for aar in "$T"/aar/main/*.aar; do desempacar "$aar" "$T/classes"; done
for aar in "$T"/aar/test/*.aar; do desempacar "$aar" "$T/test-classes"; done

# aapt v1 knows neither aapt2's <id name=".."/> nor android:lStar (newer than its framework-res).
find "$T/aar-res" -path '*/res/values*' -name '*.xml' -exec \
    sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' -e 's|<attr name="android:lStar"/>|<attr format="float" name="android_lStar"/>|g' {} +

args=() paquetes=()
for dir in "$T"/aar-res/*/; do
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then args+=(-S "$dir/res"); fi
    if [ -s "$dir/R.txt" ]; then
        paquetes+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(printf '%s\n' "${paquetes[@]}" | sort -u | grep -vx 'cl.lanvivo.alerta' | paste -sd: -)

# aapt's framework-res (API 29) lacks the type names camera and microphone: it reads a copy without
# them, while Robolectric reads the manifest itself.
sed 's| android:foregroundServiceType="[^"]*"||' src/main/AndroidManifest.xml > "$T/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --no-crunch --non-constant-id \
    -M "$T/aapt/AndroidManifest.xml" -S src/main/res "${args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -F "$T/resources.ap_" -J "$T/generated-sources/r" --extra-packages "$extra"
# The app's own R.java is the hand-written one in src/main/java.
rm -f "$T/generated-sources/r/cl/lanvivo/alerta/R.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=cl.lanvivo.alerta
PROPS
