#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml: every resource that src/main/res defines, pinned to the
id that the committed R.java gives it (aapt 1 honours <public> entries). Run after adding resources."""
import os, re
ROOT = os.path.join(os.path.dirname(__file__), "..")
RES = os.path.join(ROOT, "src/main/res")
rjava = open(os.path.join(ROOT, "src/main/java/kr/torlatix/callback/R.java"), encoding="utf-8").read()
ids = {}
for m in re.finditer(r"static final class (\w+) \{(.*?)\n    \}", rjava, re.S):
    ids[m.group(1)] = {n: int(v) for n, v in re.findall(r"int (\w+) = (\d+);", m.group(2))}
defined = {}
def add(kind, name):
    defined.setdefault(kind, set()).add(name)
for d in sorted(os.listdir(RES)):
    kind = d.split("-")[0]
    for f in sorted(os.listdir(os.path.join(RES, d))):
        path = os.path.join(RES, d, f)
        text = open(path, encoding="utf-8", errors="replace").read() if f.endswith(".xml") else ""
        if kind == "values":
            if f == "public.xml":
                continue
            for tag, name in re.findall(r"<(string|color|style|string-array|array|integer-array|dimen|bool)\s+name=\"([^\"]+)\"", text):
                add({"string-array": "array", "integer-array": "array"}.get(tag, tag), name)
            for name in re.findall(r"<item\s+type=\"id\"\s+name=\"([^\"]+)\"", text):
                add("id", name)
        else:
            add(kind, f.split(".")[0])
        for name in re.findall(r"@\+id/(\w+)", text):
            add("id", name)
out = ['<?xml version="1.0" encoding="utf-8"?>', "<!-- written by tools/public.py: R.java's ids for what res/ defines -->", "<resources>"]
for kind in sorted(defined):
    for name in sorted(defined[kind]):
        rid = ids.get(kind, {}).get(name.replace(".", "_"))
        if rid is not None:
            out.append(f'  <public type="{kind}" name="{name}" id="0x{rid:08x}"/>')
out.append("</resources>")
open(os.path.join(RES, "values/public.xml"), "w", encoding="utf-8").write("\n".join(out) + "\n")
