#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): fetches cordova-android and the three Cordova plugins
# from the npm registry, unpacks the AARs that maven-dependency-plugin copied (their classes.jar goes
# on the class path, their res/ to aapt), and runs aapt to make every R class and the resources file
# that Robolectric reads through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
NPM=$T/npm
mkdir -p $NPM $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/aar/x

for pkg in cordova-android@6.4.0 cordova-plugin-file@6.0.2 cordova-plugin-file-transfer@1.7.1 cordova-plugin-whitelist@1.3.5; do
  name=${pkg%@*}
  if [ ! -f $NPM/$name/package.json ]; then
    tgz=$(cd $NPM && npm pack --silent "$pkg" | tail -1)
    mkdir -p $NPM/$name && tar -xzf $NPM/$tgz -C $NPM/$name --strip-components=1 && rm $NPM/$tgz
  fi
done

res_args=()
packages=()
# Test AARs keep their classes.jar, which surefire adds to the test class path.
for scope in main test; do
  out=$T/classes
  for aar in $T/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    dir=$T/aar/x/$(basename "$aar" .aar)
    if [ ! -f "$dir/.unpacked" ]; then
      mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
      [ $scope = test ] || for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d $out -x 'META-INF/*' || [ $? = 11 ]; fi
      done
      touch "$dir/.unpacked"
    fi
    if [ $scope = main ] && [ -d "$dir/res" ]; then
      res_args+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
done

# Assets: the project's own, plus cordova.js from the cordova-android package.
rm -rf $T/assets && mkdir -p $T/assets/www
[ -d src/main/assets ] && cp -r src/main/assets/. $T/assets/
cp $NPM/cordova-android/bin/templates/project/assets/www/cordova.js $T/assets/www/cordova.js
# plugins.zip, which every installed app gets unpacked: an empty plugins folder, as
# cordova_plugins.js lists no plugin modules.
rm -rf $T/plugins-zip && mkdir -p $T/plugins-zip/plugins
jar --create --no-manifest --file $T/assets/www/plugins.zip -C $T/plugins-zip plugins
# assets/defaultApps/<name>_<version>.zip for single-app mode: app.properties and mobile.zip (the
# web files) at its root, from src/main/defaultApps/<name>.
mkdir -p $T/assets/defaultApps
for app in src/main/defaultApps/*/; do
  name=$(basename "$app") && version=$(sed -n 's/^version=//p' "$app/app.properties")
  rm -rf $T/default-zip && mkdir -p $T/default-zip && cp "$app/app.properties" $T/default-zip/
  jar --create --no-manifest --file $T/default-zip/mobile.zip -C "$app/mobile" .
  jar --create --no-manifest --file $T/assets/defaultApps/${name}_$version.zip -C $T/default-zip .
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A $T/assets \
  --custom-package com.weldero.mobile.android --extra-packages "$extra" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.weldero.mobile.android
PROPS
