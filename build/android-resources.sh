#!/usr/bin/env bash
# Runs in Maven's initialize phase (pom.xml): puts each AAR's classes on the classpath (target/classes),
# rewrites the libraries' resources into a form that aapt v1 (API 29) reads, then makes R for the app and
# every library, the merged assets and the resources APK that Robolectric loads.
set -euo pipefail
target=target
capacitor=node_modules/@capacitor/android/capacitor/src/main
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$target/aar" "$target/generated-sources/r" "$target/assets"
mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/r" "$target/assets"

res_args=(-S src/main/res)
packages=(com.getcapacitor.android)
for aar in "$target"/aars/*.aar; do
  dir="$target/aar/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [[ -f $jar ]] && unzip -q -o "$jar" -d "$target/classes" || true
  done
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [[ -n $package ]] && packages+=("$package")
  [[ -d $dir/res ]] && res_args+=(-S "$dir/res")
done
cp -r "$capacitor/res" "$target/aar/capacitor-res"
res_args+=(-S "$target/aar/capacitor-res")

# What aapt v1 rejects in newer libraries' resources.
for dir in "$target"/aar/*/res "$target/aar/capacitor-res"; do
  [[ -d $dir ]] || continue
  find "$dir" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?$' -exec rm -rf {} +
  find "$dir" -name '*.xml' -print0 | xargs -0 perl -0 -e '
    my (%text, %macro);
    for my $file (@ARGV) { local $/; open my $in, "<", $file or die; $text{$file} = <$in>;
      while ($text{$file} =~ /<macro name="([^"]+)">([^<]*)<\/macro>/g) { $macro{$1} = $2 } }
    for my $file (@ARGV) { $_ = $text{$file};
      s/\s*<macro name="[^"]+">[^<]*<\/macro>//g;
      s/\@macro\/([\w.]+)/$macro{$1}/g;
      if ($file =~ m{/values[^/]*/}) {
        s/<id name=/<item type="id" name=/g;
        s/<attr format="[^"]*" (name="android:[^"]+")/<attr $1/g;
        s/(<attr name="android:[^"]+") format="[^"]*"/$1/g;
        s/<attr name="android:lStar"\s*\/>//g;
        s/<dimen name="([^"]+)">([\d.]+%)<\/dimen>/<item name="$1" type="dimen" format="fraction">$2<\/item>/g;
      } else {
        s/"\@id\//"\@+id\//g;
        s/\s*android:lStar="[^"]*"//g;
      }
      open my $out, ">", $file or die; print $out $_; }
  '
done

cp -r src/main/assets/. "$target/assets/"
cp -r "$capacitor/assets/." "$target/assets/"

extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -vx com.fendator.capacitor | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" -A "$target/assets" \
  -I "$framework" -J "$target/generated-sources/r" --extra-packages "$extra" -F "$target/resources.ap_"

# androidx.core reads the framework's lStar attribute, which API 29 lacks: its index points at core's own lStar.
find "$target/generated-sources/r" -name R.java -exec perl -pi -e \
  's/^(\s*)public static (final )?int ColorStateListItem_lStar=(\d+);/$&\n$1public static $2int ColorStateListItem_android_lStar=$3;/' {} +
