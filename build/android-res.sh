#!/usr/bin/env bash
# Unpacks the AARs onto the class paths, links the app's and the libraries' resources with Debian's aapt
# into the resource apk Robolectric reads, writes the library R classes and the app's BuildConfig.
set -euo pipefail
T=$PWD/target; FW=/usr/share/android-framework-res/framework-res.apk
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
rm -rf "$T/aarx" "$T/generated-sources/r"; mkdir -p "$T/aarx" "$T/classes" "$T/test-classes" "$T/generated-sources/r"
S_ARGS=(); PKGS=()
for scope in main test; do
  dest=$T/classes; [ $scope = test ] && dest=$T/test-classes
  for aar in "$T"/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    x=$T/aarx/$scope/$(basename "$aar" .aar); mkdir -p "$x"
    unzip -qo "$aar" 'classes.jar' 'libs/*.jar' 'AndroidManifest.xml' 'R.txt' 'res/*' -d "$x" 2>/dev/null || true
    for j in "$x"/classes.jar "$x"/libs/*.jar; do if [ -e "$j" ]; then unzip -qo "$j" -d "$dest"; fi; done
    if [ $scope = main ] && [ -d "$x/res" ]; then
      rm -rf "$x"/res/*-v3[1-9]* "$x"/res/*-v3[1-9]
      { grep -rlE 'android:lStar|<id ' "$x/res" || true; } | xargs -r sed -i -e '/android:lStar/d' \
        -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g'
      S_ARGS+=(-S "$x/res")
    fi
    if [ $scope = main ] && [ -s "$x/R.txt" ]; then
      PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
    fi
  done
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | grep -vx "$APP_PKG" | paste -sd: -)
mkdir -p "$T/android"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I "$FW" -S src/main/res "${S_ARGS[@]}" \
  --extra-packages "$EXTRA" -J "$T/generated-sources/r" -F "$T/android/resources.ap_"
rm -f "$T/generated-sources/r/${APP_PKG//.//}/R.java"     # the app's R.java is committed
# BuildConfig, as an Android build writes it; the values come from the pom's properties.
cat > "$T/generated-sources/r/${APP_PKG//.//}/BuildConfig.java" <<JAVA
package $APP_PKG;

public final class BuildConfig {
    public static final boolean DEBUG = ${BUILDCONFIG_DEBUG:-false};
    public static final String APPLICATION_ID = "$APP_PKG";
    public static final String TTS_RELAY_URL = "${TTS_RELAY_URL:-}";
    public static final String BACKUP_SERVER_URL = "${BACKUP_SERVER_URL:-}";
    public static final String UPDATE_SERVER_URL = "${UPDATE_SERVER_URL:-}";
}
JAVA
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/android/resources.ap_
PROPS
