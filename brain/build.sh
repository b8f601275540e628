#!/bin/bash
# Builds target/native/librover_brain.so (JNI over node-llama-cpp's prebuilt llama.cpp libraries, with
# the headers from its source bundle) and target/assets/companion.gguf. Skips steps already done.
set -euo pipefail
cd "$(dirname "$0")/.."
B=$PWD/brain T=$PWD/target V=3.21.1
case "$(uname -m)" in x86_64|amd64) A=x64 ;; aarch64|arm64) A=arm64 ;; *) echo "rover_brain: unsupported $(uname -m)" >&2; exit 1 ;; esac
W=$T/brain-npm S=$T/brain-src N=$T/native G=$T/assets/companion.gguf
OK=$W/ok-$V-$A L=$W/linux-$A/bins/linux-$A
if [ ! -f "$OK" ]; then  # npm pack fetches just the two tarballs, no dependency tree or install scripts
  rm -rf "$W" "$S"; mkdir -p "$W/main" "$W/linux-$A"
  (cd "$W" && npm pack --silent node-llama-cpp@$V @node-llama-cpp/linux-$A@$V >/dev/null)
  tar -xzf "$W/node-llama-cpp-$V.tgz" -C "$W/main" --strip-components=1 package/llama/gitRelease.bundle
  tar -xzf "$W/node-llama-cpp-linux-$A-$V.tgz" -C "$W/linux-$A" --strip-components=1
  rm -f "$W"/*.tgz; touch "$OK"
fi
if [ ! -f "$S/include/llama.h" ]; then
  rm -rf "$S" "$S.tmp"
  git clone -q -n "$W/main/llama/gitRelease.bundle" "$S.tmp"  # only the headers, gguf-py and one vocab
  git -C "$S.tmp" checkout -q HEAD -- include ggml/include gguf-py models/ggml-vocab-llama-spm.gguf
  rm -rf "$S.tmp/.git"; mv "$S.tmp" "$S"
fi
if [ ! -f "$N/librover_brain.so" ] || [ "$B/rover_brain.cpp" -nt "$N/librover_brain.so" ] || [ "$OK" -nt "$N/librover_brain.so" ]; then
  J=; for d in "${JAVA_HOME:-}" /usr/lib/jvm/java-17-openjdk-*; do [ -f "$d/include/jni.h" ] && J=$d && break; done
  [ -n "$J" ] || { echo "rover_brain: no jni.h (install openjdk-17-jdk-headless or set JAVA_HOME)" >&2; exit 1; }
  mkdir -p "$N"; rm -f "$N"/libllama*.so "$N"/libggml*.so
  cp "$L"/libllama.v*.so "$L"/libggml.v*.so "$L"/libggml-base.so "$L"/libggml-cpu-*.so "$N"/
  g++ -std=c++17 -O2 -shared -fPIC -o "$N/librover_brain.so.tmp" "$B/rover_brain.cpp" -I"$S/include" -I"$S/ggml/include" \
    -I"$J/include" -I"$J/include/linux" "$N"/libllama.v*.so "$N"/libggml.v*.so "$N/libggml-base.so" -Wl,-rpath,'$ORIGIN'
  mv "$N/librover_brain.so.tmp" "$N/librover_brain.so"
fi
if [ ! -f "$G" ] || [ "$B/make_gguf.py" -nt "$G" ]; then
  mkdir -p "$T/assets"
  PYTHONPATH="$S/gguf-py" /usr/bin/python3 "$B/make_gguf.py" "$S" "$G.tmp"
  mv "$G.tmp" "$G"
fi
