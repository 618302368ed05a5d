#!/usr/bin/env bash
# Builds the sample book from the sources in book/ and packs it twice:
#   src/main/assets/MBLCECC001.zip     built-in trial, SKU 4719180217721
#   stubs/server/www/MBLCECC002.zip    the same book as retail book MBLCECC002, SKU 4719180217738
# Needs sqlite3, espeak-ng, sox, lame, ffmpeg, ImageMagick, zip and a JDK. Work files go to target/book/.
set -euo pipefail
export LC_ALL=C.UTF-8 TZ=UTC
ROOT=$(cd "$(dirname "$0")/.." && pwd)
SRC=$ROOT/book OUT=$ROOT/target/book
cd "$ROOT"
rm -rf "$OUT"
mkdir -p "$OUT/wav" "$OUT/files" "$OUT/syd/NDIMG"

RATE=16000 TENTH=1600 GAP=4   # sample rate, samples per tenth of a second, silence before each clip (tenths)
SUBST=$OUT/times.sed          # "@clip@" -> "m:s:t-m:s:t"
: > "$SUBST"
sox() { command sox -R "$@"; }   # repeatable dither, so that every build gives the same bytes

# speak VOICE TEXT OUT.wav: mono 16 kHz, silence trimmed, padded to whole tenths; prints its length in tenths
speak() {
    espeak-ng -v "$1" -w "$OUT/wav/raw.wav" "$2" < /dev/null
    sox "$OUT/wav/raw.wav" -r $RATE -c 1 -b 16 "$OUT/wav/trim.wav" \
        silence 1 0.02 0.5% reverse silence 1 0.02 0.5% reverse
    local n; n=$(soxi -s "$OUT/wav/trim.wav")
    sox "$OUT/wav/trim.wav" "$3" pad 0 $(( (TENTH - n % TENTH) % TENTH ))s
    echo $(( (n + TENTH - 1) / TENTH ))
}

tm() { printf '%d:%02d:%d' $(( $1 / 600 )) $(( $1 % 600 / 10 )) $(( $1 % 10 )); }

# Joins clips into one file: clip_add VOICE TEXT (sets BEGIN, END in tenths), then file_done OUT.mp3
PARTS=() T=0 K=0
sox -r $RATE -c 1 -n -b 16 "$OUT/wav/gap.wav" trim 0 $(( GAP * TENTH ))s
clip_add() {
    K=$((K + 1))
    local len; len=$(speak "$1" "$2" "$OUT/wav/c$K.wav")
    PARTS+=("$OUT/wav/gap.wav" "$OUT/wav/c$K.wav")
    BEGIN=$((T + GAP)) END=$((T + GAP + len)) T=$((T + GAP + len))
}
file_done() {
    sox "${PARTS[@]}" "$OUT/wav/gap.wav" "$OUT/wav/all.wav"
    [ "$(soxi -s "$OUT/wav/all.wav")" -eq $(( (T + GAP) * TENTH )) ] || { echo "bad length: $1" >&2; exit 1; }
    lame --quiet -m m -b 16 "$OUT/wav/all.wav" "$1"
    PARTS=() T=0
}

# Lesson audio (one file for all lessons) and the DIALTASC of each lesson
while IFS=$'\t' read -r lid org org2 pinyin trl more; do
    [[ -z $lid || $lid == \#* ]] && continue
    clip_add cmn "$(sed 's/<[^>]*>//g' <<< "$org2")"
    mkdir -p "$OUT/syd/$lid"
    printf '<wavetime=%s-%s></wavetime><org>%s</org><org2>%s</org2><pinyin>%s</pinyin><trl>%s</trl>%s\n' \
        "$(tm $BEGIN)" "$(tm $END)" "$org" "$org2" "$pinyin" "$trl" "$more" >> "$OUT/syd/$lid/DIALTASC"
done < "$SRC/lessons.tsv"
file_done "$OUT/lesson.mp3"

# The other audio files; clip times go to the substitution list
prev=
while IFS=$'\t' read -r file clip voice text; do
    [[ -z $file || $file == \#* ]] && continue
    [[ -n $prev && $file != "$prev" ]] && file_done "$OUT/files/$prev"
    prev=$file
    clip_add "$voice" "$text"
    echo "s/@$clip@/$(tm $BEGIN)-$(tm $END)/g" >> "$SUBST"
done < "$SRC/audio.tsv"
file_done "$OUT/files/$prev"

# Pictures: plain placeholders (name, width, height, colour, word, word colour, shape)
pic() { bash "$SRC/placeholder.sh" "$@" && mogrify -strip "$1"; }
pic "$OUT/syd/NDIMG/pic01_t.png" 240 160 '#f4b183' 老師
pic "$OUT/syd/NDIMG/pic01_s.png" 240 160 '#f4b183' 老师
pic "$OUT/files/g1.png" 240 120 '#9dc3e6' 是
pic "$OUT/files/c1.png" 240 120 '#a9d18e' 茶
pic "$OUT/files/opt1.png" 120 120 '#a9d18e' tea white circle
for h in h0001:你 h0002:好; do
    id=${h%%:*} ch=${h#*:}
    pic "$OUT/files/$id.png" 160 160 white "$ch" black
    pic "$OUT/files/${id}_t.png" 160 160 '#fff2cc' "$ch" '#bfbfbf'
    pic "$OUT/files/${id}_s.png" 160 160 '#deebf7' "$ch" '#2f5597'
    ffmpeg -hide_banner -loglevel error -y -loop 1 -framerate 5 -t 1 -i "$OUT/files/${id}_s.png" -vf format=yuv420p \
        -c:v libx264 -preset veryslow -crf 35 -tune stillimage -fflags +bitexact -flags:v +bitexact -map_metadata -1 \
        -movflags +faststart "$OUT/files/$id.mp4"
done

# The .syd tree: sources with clip times filled in, the DIALTASC leaves and NDIMG made above
cp -r "$SRC/syd/." "$OUT/syd/"
find "$OUT/syd" -type f ! -name '*.png' -exec sed -i -f "$SUBST" {} +
java src/test/java/tw/com/ralvotra/utility/SydWriter.java "$OUT/syd" "$OUT/book.syd" 1

# Databases (the Simplified practice database = the Traditional one through this character map)
sed -f "$SUBST" "$SRC/book.sql" | sqlite3 "$OUT/book.sqlite"
sed -f "$SUBST" "$SRC/practice.sql" > "$OUT/practice-tc.sql"
sed 'y/聽麼師學個嗎歡誰請寫選對詞/听么师学个吗欢谁请写选对词/' "$OUT/practice-tc.sql" > "$OUT/practice-sc.sql"
sqlite3 "$OUT/practice-tc.sqlite" < "$OUT/practice-tc.sql"
sqlite3 "$OUT/practice-sc.sqlite" < "$OUT/practice-sc.sql"

# pack BOOKID SKU ZIP: flat zip, fixed dates, sorted names
pack() {
    local dir=$OUT/$1
    mkdir -p "$dir"
    cp "$OUT"/files/* "$dir/"
    cp "$OUT/book.sqlite" "$dir/$2-01-03.sqlite"
    cp "$OUT/book.syd" "$dir/$2-01-03.syd"
    cp "$OUT/lesson.mp3" "$dir/$2-01-04.mp3"
    cp "$OUT/practice-tc.sqlite" "$dir/$2-02-01.sqlite"
    cp "$OUT/practice-sc.sqlite" "$dir/$2-02-02.sqlite"
    chmod 644 "$dir"/*
    touch -d '2020-01-01 00:00:00' "$dir"/*
    mkdir -p "$(dirname "$3")"
    rm -f "$3"
    (cd "$dir" && ls | sort | zip -q -X -j -9 "$3" -@)
}
pack MBLCECC001 4719180217721 "$ROOT/src/main/assets/MBLCECC001.zip"
pack MBLCECC002 4719180217738 "$ROOT/stubs/server/www/MBLCECC002.zip"
ls -l "$ROOT/src/main/assets/MBLCECC001.zip" "$ROOT/stubs/server/www/MBLCECC002.zip"
