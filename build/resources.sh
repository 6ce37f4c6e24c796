#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aars and target/test-aars, puts their classes
# where an APK would hold them (the test AARs' with the tests), and compiles the resources with
# Debian's aapt: R classes into target/generated-sources/r, the resources .ap_ that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
target=$PWD/target
res=()
packages=game.kemco.billing:jp.syronor.backup
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"
unpack() {
	rm -rf "${1%.aar}" && unzip -qo "$1" -d "${1%.aar}"
	[ ! -f "${1%.aar}/classes.jar" ] || unzip -qo "${1%.aar}/classes.jar" -d "$2" -x 'META-INF/*'
}
for aar in "$target"/aars/*.aar; do
	unpack "$aar" "$target/classes"
	dir=${aar%.aar}
	[ ! -d "$dir/res" ] || res+=(-S "$dir/res")
	packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
done
for aar in "$target"/test-aars/*.aar; do
	unpack "$aar" "$target/test-classes"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
	-A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
	-J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$packages"
