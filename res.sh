#!/bin/bash
# Unpacks the AARs (classes into target/classes), mends what Android 10's aapt can't read, and
# makes the R classes and the resource file that Robolectric loads.
set -e
t=target; pk=com.getcapacitor.android; res=()
mkdir -p $t/classes $t/gen $t/test-classes/com/android/tools
for a in $t/aar/*.aar; do
  d=${a%.aar}; rm -rf $d; unzip -qo $a -d $d
  [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d $t/classes
  [ ! -d $d/res ] || res+=(-S $d/res)
  pk+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
find $t/aar -path '*/res/values*/*.xml' | xargs sed -i 's/<id name=/<item type="id" name=/; /<attr name="android:lStar"/d'
aapt package -f -M src/main/AndroidManifest.xml -S $1/res "${res[@]}" --auto-add-overlay --extra-packages $pk \
  -I /usr/share/android-framework-res/framework-res.apk -m -J $t/gen -F $t/res.apk
printf 'android_resource_apk=%s\nandroid_custom_package=ma.fitvie.app\n' $PWD/$t/res.apk \
  > $t/test-classes/com/android/tools/test_config.properties
