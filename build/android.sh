#!/bin/bash
# Unpacks the Android libraries that Maven copied to target/aar (it puts no AAR on a class path) into
# target/classes and target/test-classes, then runs Debian's aapt once over the app's and the
# libraries' resources: R for every package with one set of ids, and target/resources.ap_ for
# Robolectric. Skipped while up to date.
set -e
cd "$(dirname "$0")/.."
t=target
[ $t/resources.ap_ -nt pom.xml ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml build -newer $t/resources.ap_)" ] && exit 0
for scope in main test; do
  classes=$t/classes; [ $scope = test ] && classes=$t/test-classes
  mkdir -p $classes $t/lib
  for f in $t/aar/$scope/*; do
    d=$t/lib/$(basename "${f%.*}")
    case $f in
      *.aar) unzip -qo "$f" -d "$d"; [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d $classes ;;
      *) unzip -qo "$f" -d $classes ;;
    esac
    [ $scope = main ] && [ -f "$d/AndroidManifest.xml" ] || continue
    pkgs="$pkgs:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)"
    [ -d "$d/res" ] || continue
    # Debian's aapt (API 29) reads neither <id name="x"/> nor the API 31 attribute android:lStar.
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
      -e '/<attr name="android:lStar"\/>/d' {} +
    res="$res -S $d/res"
  done
done
# aapt does not know foregroundServiceType specialUse; Robolectric reads the real manifest itself.
sed 's/specialUse|//' src/main/AndroidManifest.xml > $t/lib/AndroidManifest.xml
rm -rf $t/r && mkdir -p $t/r
aapt package -f -m --auto-add-overlay -M $t/lib/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${pkgs#:}" -J $t/r -F $t/resources.ap_
javac -nowarn -d $t/classes $(find $t/r -name R.java)
