#!/usr/bin/env bash
# Installs what the build needs (Debian's aapt and framework-res.apk, the texlive file with
# Fooladvand's translation, the npm packages), makes src/main/assets/quran.json, then
#   test:  runs the tests;
#   start: runs the stand-in server from stubs/ and launches MainActivity under Robolectric,
#          printing the texts that the reader screen shows.
set -euo pipefail
cd "$(dirname "$0")/.."
framework=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$framework" ]; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q aapt android-framework-res
fi
def=target/texlive/usr/share/texlive/texmf-dist/tex/latex/quran/qurantext-fa.translation.def
if [ ! -f "$def" ]; then
    mkdir -p target/texlive
    (cd target/texlive && { apt-get download texlive-lang-arabic || { apt-get update -q && apt-get download texlive-lang-arabic; }; })
    dpkg-deb -x target/texlive/texlive-lang-arabic_*.deb target/texlive
fi
[ -d node_modules/quran-meta ] || npm ci --no-audit --no-fund
[ -f src/main/assets/quran.json ] || node scripts/make-quran-json.mjs "$def"

case "${1:-test}" in
    test)
        mvn -B test
        ;;
    start)
        port=${PORT:-8089}
        java stubs/StubServer.java "$port" &
        server=$!
        trap 'kill $server' EXIT
        until (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; do sleep 0.2; done
        mvn -q -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false \
            -Dreader.audioServer="http://127.0.0.1:$port" -Dreader.tafsirServer="http://127.0.0.1:$port"
        ;;
esac
