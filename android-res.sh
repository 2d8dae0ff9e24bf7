#!/usr/bin/env bash
# Build step that Maven runs in generate-sources, after copy-dependencies has put the AARs in
# target/aar/<scope>/: unpacks each AAR's classes onto the class path (test-scope ones onto the test
# class path), makes R for the app and each AAR with Debian's aapt, and compiles it.
set -eu
cd "$(dirname "$0")"
t=target
rm -rf $t/aar-x $t/gen
mkdir -p $t/aar-x $t/classes $t/test-classes $t/gen
res=() pkgs=()
for aar in $t/aar/*/*.aar; do
  scope=$(basename "$(dirname "$aar")")
  x=$t/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$x"
  dest=$t/classes
  [ "$scope" = test ] && dest=$t/test-classes
  [ -f "$x/classes.jar" ] && unzip -qo "$x/classes.jar" -d "$dest"
  [ "$scope" = test ] && continue
  [ -d "$x/res" ] && res+=(-S "$x/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $t/gen -F $t/resources.ap_
"${JAVA_HOME:+$JAVA_HOME/bin/}javac" -encoding UTF-8 -nowarn -d $t/classes $(find $t/gen -name R.java)
