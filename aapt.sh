#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the support library AARs that Maven copied to
# target/aars, puts their classes where javac and surefire see them, and runs aapt over the app's and
# the libraries' resources, writing R for each package and the resource file Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")"
t=target
res=(-S src/main/res)
pkgs=()
mkdir -p $t/classes $t/test-classes $t/generated-sources/aapt
for aar in $t/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aars/$name
  rm -rf "$dir" && mkdir -p "$dir"
  (cd "$dir" && jar xf "../$name.aar")
  # Robolectric's own AARs serve the tests only
  case $name in androidx.test.*) out=$t/test-classes ;; *) out=$t/classes ;; esac
  [ -f "$dir/classes.jar" ] && (cd "$out" && jar xf "$OLDPWD/$dir/classes.jar")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && [ "$out" = $t/classes ]; then
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
rm -rf $t/classes/META-INF
mkdir -p src/main/assets
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk -A src/main/assets \
  -J $t/generated-sources/aapt -F $t/resources.ap_
