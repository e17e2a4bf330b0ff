#!/usr/bin/env bash
# Packages the app's and its libraries' resources and assets with Debian's aapt (v1) into the resource
# package that Robolectric loads, writes the libraries' R classes and unpacks the AARs' classes.
set -e
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/aar-res $t/r $t/update
mkdir -p $t/aar-res $t/update/site/downloads $t/classes $t/r $t/test-classes/com/android/tools
res=(-S src/main/res -S $cap/res)
packages=com.getcapacitor.android
for aar in $t/aar/*.aar; do
    dir=$t/aar-res/$(basename $aar .aar)
    unzip -qo $aar -d $dir
    unzip -qo $dir/classes.jar -d $t/classes
    [ -d $dir/res ] || continue
    # aapt v1 knows neither AAPT2's <id name=".."/> form nor API 31's android:lStar and values-v31.
    rm -rf $dir/res/values-v31
    find $dir/res -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g; /android:lStar/d' {} +
    res+=(-S $dir/res)
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml)
done
app=(package -f --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets -A $cap/assets
    -I /usr/share/android-framework-res/framework-res.apk)
aapt "${app[@]}" --non-constant-id -m -F $t/resources.ap_ -J $t/r --extra-packages $packages
# com.weldeno.R is the project's own; androidx.core falls back to ColorStateListItem_lStar.
rm $t/r/com/weldeno/R.java
sed -i -E 's/(int ColorStateListItem_lStar = ([0-9]+);)/\1 public static int ColorStateListItem_android_lStar = \2;/' \
    $t/r/androidx/core/R.java
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/$t/resources.ap_" \
    "$PWD/src/main/AndroidManifest.xml" > $t/test-classes/com/android/tools/test_config.properties

# What the stand-in update server serves: this app as a newer build (versionCode 2), signed by a release
# key; its TLS key for updates.example, trusted by the tests; a hosts file pointing that name here.
keys=(-storepass weldeno -keyalg RSA -validity 3650)
keytool -genkeypair -keystore $t/update/release.jks -alias release -dname CN=release "${keys[@]}"
keytool -genkeypair -keystore $t/update/tls.jks -alias tls -dname CN=updates.example -ext san=dns:updates.example "${keys[@]}"
keytool -exportcert -keystore $t/update/tls.jks -alias tls -storepass weldeno |
    keytool -importcert -noprompt -keystore $t/update/trust.jks -alias tls -storepass weldeno
echo "127.0.0.1 updates.example" > $t/update/hosts
aapt "${app[@]}" --version-code 2 -F $t/update/unsigned.apk
apksigner sign --ks $t/update/release.jks --ks-pass pass:weldeno --v4-signing-enabled false \
    --out $t/update/site/downloads/weldeno-2.0-release-2.apk $t/update/unsigned.apk
