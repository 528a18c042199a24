# Unpacks each AAR's classes into target/classes and links all resources with aapt into target/res.ap_
set -e
t=target; mkdir -p $t/aapt $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
S=(); P=()
for a in $t/aar/*.aar; do
  d=${a%.aar}; mkdir -p $d; unzip -qo $a -d $d
  [ -f $d/classes.jar ] && { unzip -qo $d/classes.jar -d $t/classes || [ $? = 11 ]; }
  if [ -d $d/res ]; then
    find $d/res -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)' -prune -exec rm -rf {} +
    find $d/res -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g; /<attr name="android:lStar"/d' {} +
    S+=(-S $d/res)
  fi
  p=$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2); P+=($p)
done
# Debian's framework-res predates some foreground-service types: aapt links a copy without them;
# Robolectric reads the real manifest.
sed -E 's/ android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > $t/aapt/AndroidManifest.xml
# Host build: the stand-in for the app's bundled yt-dlp (stubs/ytdlp) is linked as raw/ytdlp, over
# youtubedl-android's copy; the app's own resources stay as they are.
mkdir -p $t/host-res/raw && python3 -m zipapp stubs/ytdlp -p '/usr/bin/env python3' -o $t/host-res/raw/ytdlp
aapt package -f -m --auto-add-overlay -M $t/aapt/AndroidManifest.xml -S src/main/res -S $t/host-res "${S[@]}" --extra-packages $(IFS=:; echo "${P[*]}") \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/res.ap_
# The app's own R.java is given in src/main/java; aapt's copy of it is dropped.
rm -f $t/generated-sources/r/io/github/lordezo/pandora/R.java
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=io.github.lordezo.pandora\n' $PWD/$t/res.ap_ $PWD/src/main/AndroidManifest.xml > $t/test-classes/com/android/tools/test_config.properties
