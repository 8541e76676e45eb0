#!/usr/bin/env bash
# Builds and tests BBSterm, or starts it under Robolectric: `./build.sh test` or `./build.sh start`.
# Installs the Debian packages the build needs, then (once) fetches the androidx AARs with Maven,
# makes R and the resource apk with aapt, and merges the AARs' classes into target/android/*.jar.
set -euo pipefail
cd "$(dirname "$0")"
A=target/android

need=""
for c in aapt:aapt unzip:unzip python3:python3 sz:lrzsz; do
    command -v "${c%%:*}" >/dev/null || need="$need ${c#*:}"
done
[ -f /usr/share/android-framework-res/framework-res.apk ] || need="$need android-framework-res"
if [ -n "$need" ]; then
    apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q $need
fi

prepare() {
    rm -rf "$A" && mkdir -p "$A"
    mvn -B -q -Dfetch dependency:copy-dependencies -DincludeScope=compile -DexcludeTransitive=true -DexcludeArtifactIds=android-all,robolectric,kotlin-stdlib -DoutputDirectory="$A/deps/main"
    mvn -B -q -Dfetch dependency:copy-dependencies -DincludeScope=test -DexcludeTransitive=true -DexcludeArtifactIds=android-all,robolectric,kotlin-stdlib -DoutputDirectory="$A/deps/all"
    local res=() pkgs=()
    for aar in "$A"/deps/all/*.aar; do
        local d="$A/aar/$(basename "$aar" .aar)"
        mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
        if [ -d "$d/res" ]; then
            # aapt v1 reads neither <id name="x"/> nor API 31's android:lStar.
            find "$d/res" -path '*values*' -name '*.xml' -exec sed -i \
                -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' -e '/android:lStar/d' {} +
            res+=(-S "$d/res")
        fi
    done
    mkdir -p "$A/gen" "$A/r"
    aapt package -f -m -M src/main/AndroidManifest.xml "${res[@]}" --auto-add-overlay \
        -I /usr/share/android-framework-res/framework-res.apk -A src/main/assets -J "$A/gen" \
        --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$A/resources.ap_"
    javac -nowarn -d "$A/r" $(find "$A/gen" -name R.java)
    merge main "$A"/deps/main/*
    local tests=()
    for f in "$A"/deps/all/*; do [ -e "$A/deps/main/$(basename "$f")" ] || tests+=("$f"); done
    merge test "${tests[@]}"
}

# merge NAME FILES...: one jar of the classes of every jar and AAR given (R classes go into main).
merge() {
    local name=$1 out="$A/classes-$1"; shift
    rm -rf "$out" && mkdir -p "$out"
    for f in "$@"; do
        case "$f" in
            *.jar) unzip -q -o "$f" -d "$out" ;;
            *.aar) local d="$A/aar/$(basename "$f" .aar)"
                   for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$out"; done ;;
        esac
    done
    [ "$name" = main ] && cp -r "$A/r/." "$out/"
    (cd "$out" && jar cf "../$name.jar" .)
}

[ -f "$A/test.jar" ] || prepare
case "${1:-test}" in
    test) mvn -B test ;;
    start) mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false -DtrimStackTrace=false ;;
    *) echo "usage: $0 [test|start]" >&2; exit 2 ;;
esac
