#!/usr/bin/env bash
# Build step run by Maven (initialize): unpacks the Apache Cordova framework sources from the npm
# package cordova-android, unpacks the AARs that maven-dependency-plugin copied (their classes onto
# the class path, their res/ for aapt), and links the app's resources with Debian's aapt into R.java
# and target/resources.ap_, which Robolectric reads through test_config.properties.
set -euo pipefail
cordova_version="$1"
target=target
framework_res=/usr/share/android-framework-res/framework-res.apk

if [ ! -d "$target/cordova/package/framework/src" ]; then
  mkdir -p "$target/cordova"
  (cd "$target/cordova" && npm pack "cordova-android@$cordova_version" --silent >/dev/null && tar xzf "cordova-android-$cordova_version.tgz")
fi

unpack() { # $1 folder of AARs, $2 where their classes go; prints "res-dir package" per AAR
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir="$target/aar/$(basename "$aar" .aar)"
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$2" -x 'META-INF/*'
    for jar in "$dir"/libs/*.jar; do [ -e "$jar" ] && unzip -q -o "$jar" -d "$2" -x 'META-INF/*'; done
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    echo "$dir/res $package"
  done
}

unpack "$target/aars/main" "$target/classes" > "$target/aar-list.txt"
unpack "$target/aars/test" "$target/test-classes" > /dev/null

res_args=(-S src/main/res)
packages=()
while read -r res package; do
  if [ -d "$res" ] && [ -n "$(ls -A "$res")" ]; then res_args+=(-S "$res"); fi
  packages+=("$package")
done < "$target/aar-list.txt"

mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework_res" \
  -J "$target/generated-sources/r" -A src/main/assets -F "$target/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" "${res_args[@]}"

# The OpenID stand-in serves HTTPS (AppAuth refuses plain http): its key pair for 127.0.0.1, and a
# trust store with its certificate that only the test JVM uses.
if [ ! -f "$target/openid-standin.p12" ]; then
  keytool -genkeypair -alias openid -keyalg RSA -keysize 2048 -validity 3650 -dname CN=127.0.0.1 \
    -ext san=ip:127.0.0.1 -storetype PKCS12 -keystore "$target/openid-standin.p12" -storepass changeit -keypass changeit
  keytool -exportcert -alias openid -keystore "$target/openid-standin.p12" -storepass changeit -file "$target/openid-standin.cer"
  keytool -importcert -noprompt -alias openid -file "$target/openid-standin.cer" -storetype PKCS12 \
    -keystore "$target/openid-truststore.p12" -storepass changeit
fi

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=com.velriria.mobileclient
PROPS
