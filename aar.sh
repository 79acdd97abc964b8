#!/bin/sh
# Run by Maven at generate-sources (exec-maven-plugin). Makes what kotlinc, javac and
# Robolectric need from the AARs that dependency:copy put in target/aar, with no Android SDK:
#  - each AAR's classes.jar and libs/*.jar are unpacked into target/classes;
#  - Debian's aapt (v1) links src/main/res and the AARs' res into target/resources.ap_, the
#    resource table Robolectric loads (src/test/resources/com/android/tools/test_config.properties),
#    and writes R.java for the app and for each library with resources, all with the same ids;
#    they are compiled into target/classes with a BuildConfig (DEBUG = true, the
#    debug build type and the app's version).
set -e
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && command -v unzip >/dev/null && [ -f $FW ] ||
  { apt-get update -qq && apt-get install -y -qq aapt android-framework-res unzip; }
cd target
mkdir -p classes
S= P=
for f in aar/*.aar; do
  d=${f%.aar}
  rm -rf $d && unzip -qo $f -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ ! -f $j ] || unzip -qo $j -d classes; done
  [ ! -d $d/res ] || S="$S -S $d/res"
  [ ! -s $d/R.txt ] || P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
# aapt v1 reads no <id name=".."/> and no attribute newer than its framework-res (API 29).
sed -i -E 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g; /<attr name="android:lStar"/d' \
  aar/*/res/values*/*.xml
# Nor the specialUse service type (API 34): aapt gets the manifest without it; the manifest stays whole.
rm -rf r m && mkdir r m
sed 's/ android:foregroundServiceType="specialUse"//' ../src/main/AndroidManifest.xml > m/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M m/AndroidManifest.xml -S ../src/main/res $S \
  -I $FW -J r -F resources.ap_ --extra-packages ${P#:}
# BuildConfig, as the Android Gradle plugin would generate it for a debug build.
A=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' ../src/main/AndroidManifest.xml)
printf 'package %s;\npublic final class BuildConfig {\n  public static final boolean DEBUG = true;\n  public static final String APPLICATION_ID = "%s";\n  public static final String BUILD_TYPE = "debug";\n  public static final int VERSION_CODE = 17;\n  public static final String VERSION_NAME = "2.15.0-debug";\n}\n' $A $A \
  > r/$(echo $A | tr . /)/BuildConfig.java
javac -nowarn -d classes $(find r -name '*.java')
