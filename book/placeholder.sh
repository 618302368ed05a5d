#!/usr/bin/env bash
# Makes one plain placeholder PNG: a single solid shape in one colour with an optional word on it.
# usage: placeholder.sh OUT.png WIDTH HEIGHT FILL_COLOR [WORD] [TEXT_COLOR=white] [SHAPE=rect|round|circle]
# Colour names or #RRGGBB; use #RRGGBBAA-free colours (solid). WORD may be empty ("").
set -euo pipefail
out=$1 w=$2 h=$3 fill=$4 word=${5:-} tc=${6:-white} shape=${7:-rect}
mkdir -p "$(dirname "$out")"
case $shape in
  rect)   draw=(-fill "$fill" -draw "rectangle 0,0 $((w-1)),$((h-1))") ;;
  round)  r=$(( (w<h?w:h)/6 )); draw=(-fill "$fill" -draw "roundrectangle 0,0 $((w-1)),$((h-1)) $r,$r") ;;
  circle) draw=(-fill "$fill" -draw "ellipse $((w/2)),$((h/2)) $((w/2-1)),$((h/2-1)) 0,360") ;;
esac
args=(-size "${w}x${h}" xc:none "${draw[@]}")
if [ -n "$word" ]; then
  # fit the word: point size from the box, smaller for long words
  ps=$(( h * 2 / 5 )); len=${#word}; maxps=$(( w * 16 / 10 / (len>0?len:1) )); [ $ps -gt $maxps ] && ps=$maxps
  [ $ps -lt 8 ] && ps=8
  args+=(-gravity center -fill "$tc" -font Noto-Sans-CJK-TC-Bold -pointsize "$ps" -annotate 0 "$word")
fi
/usr/bin/convert "${args[@]}" -depth 8 "PNG32:$out"
