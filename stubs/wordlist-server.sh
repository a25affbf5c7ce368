#!/usr/bin/env bash
# Stand-in for the word-list server, which can't be had here: serves the lowercase a-z words of
# Debian's wamerican list as words.txt, at the word_list_url of res/values/strings.xml.
set -euo pipefail
dir=$(mktemp -d)
grep -E '^[a-z]+$' /usr/share/dict/american-english > "$dir/words.txt"
exec python3 -m http.server 8686 --bind 127.0.0.1 --directory "$dir"
