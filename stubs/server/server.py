#!/usr/bin/env python3
"""Stand-in for the outside servers the app calls, which can't be reached here: callback.example
(/api/geocode, /api/shorten, the /s/ short links, the /go/ directions page), the OSM Nominatim
search fallback (/search), biopage.example (/api/bimg image upload, the /b/ page), the Google Drive
REST calls on appDataFolder, and the model downloads from huggingface.co. The paths don't collide,
so one server answers for every base URL setting (url_callback, url_nominatim, url_biopage,
url_drive, url_models in Endpoints.kt).

Usage: python3 stubs/server/server.py PORT_FILE MODELS_DIR
Listens on 127.0.0.1 at a free port and writes that port to PORT_FILE once it listens. Model files
are served from MODELS_DIR by their URL path, with byte ranges when asked. Geocoding, which no
package here can do, is computed plainly from the address (a hash of it mapped into a box).
"""
import hashlib, html, json, os, re, secrets, sys, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs

LOCK = threading.Lock()
SHORT = {}   # short id -> long URL
IMAGES = {}  # image id -> WebP bytes
DRIVE = {}   # bearer token -> {file id: {"name", "parents", "data"}}
KR, WORLD = ((33.1, 38.6), (124.6, 131.9)), ((-56.0, 71.0), (-180.0, 180.0))
IMG_LIMIT = {"logo": 60_000, "photo": 280_000}


def geocode(q, korea):
    """Address -> (lat, lng, cc) derived from the address text, None when it holds no word."""
    q = " ".join(q.split())
    if not any(c.isalnum() for c in q):
        return None
    korea = korea or re.search("[\uac00-\ud7a3]", q) is not None
    (la0, la1), (lo0, lo1) = KR if korea else WORLD
    h = hashlib.sha256(q.encode()).digest()
    f = lambda i: int.from_bytes(h[i:i + 4], "big") / 2 ** 32
    return round(la0 + (la1 - la0) * f(0), 6), round(lo0 + (lo1 - lo0) * f(4), 6), "KR" if korea else ""


def multipart(body, ctype):
    """multipart/related body -> list of part contents."""
    b = ("--" + re.search(r'boundary="?([^";]+)', ctype).group(1)).encode()
    parts = []
    for p in body.split(b)[1:]:
        if p.startswith(b"--"):
            break
        parts.append(p.split(b"\r\n\r\n", 1)[1].removesuffix(b"\r\n"))
    return parts


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, *a):
        pass

    def send(self, code, body=b"", ctype="application/json", headers=()):
        if isinstance(body, (dict, list)):
            body = json.dumps(body).encode()
        elif isinstance(body, str):
            body = body.encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(body)

    def body(self):
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def parse(self):
        u = urlsplit(self.path)
        return u.path, {k: v[0] for k, v in parse_qs(u.query).items()}

    def files(self):
        a = self.headers.get("Authorization", "")
        if not a.startswith("Bearer ") or not a[7:].strip():
            self.send(401, {"error": "no token"})
            return None
        return DRIVE.setdefault(a[7:].strip(), {})

    def page(self, q, images):
        rows = "".join(f"<p>{html.escape(k)}: {html.escape(v)}</p>" for k, v in q.items() if k not in images + ("n",))
        imgs = "".join(f'<img src="/bimg/{html.escape(q[k])}">' for k in images if q.get(k) in IMAGES)
        self.send(200, f"<!doctype html><meta charset=utf-8><h1>{html.escape(q.get('n', ''))}</h1>{imgs}{rows}",
                  "text/html; charset=utf-8")

    def do_GET(self):
        path, q = self.parse()
        if path == "/api/geocode":
            g = geocode(q.get("q", ""), q.get("mode") == "kr")
            if g is None:
                return self.send(404, {})
            return self.send(200, {"lat": g[0], "lng": g[1], **({"cc": g[2]} if g[2] else {})})
        if path == "/search":
            g = geocode(q.get("q", ""), q.get("accept-language") == "ko")
            return self.send(200, [] if g is None else [{"lat": str(g[0]), "lon": str(g[1])}])
        if path.startswith("/s/"):
            long = SHORT.get(path[3:])
            return self.send(302, headers=[("Location", long)]) if long else self.send(404, {})
        if path == "/go/":
            return self.page(q, ())
        if path == "/b/":
            return self.page(q, ("img", "ph"))
        if path.startswith("/bimg/"):
            img = IMAGES.get(path[6:])
            return self.send(200, img, "image/webp") if img else self.send(404, {})
        if path == "/drive/v3/files":
            files = self.files()
            if files is None:
                return
            name = re.search(r"name\s*=\s*'([^']*)'", q.get("q", ""))
            found = [{"id": i, "name": f["name"]} for i, f in files.items()
                     if (not name or f["name"] == name.group(1))
                     and (q.get("spaces") != "appDataFolder" or "appDataFolder" in f["parents"])]
            return self.send(200, {"files": found})
        if path.startswith("/drive/v3/files/") and q.get("alt") == "media":
            files = self.files()
            if files is not None:
                f = files.get(path[16:])
                self.send(200, f["data"], "application/octet-stream") if f else self.send(404, {})
            return
        self.model(path)

    def model(self, path):
        root = os.path.realpath(MODELS)
        p = os.path.realpath(os.path.join(root, path.lstrip("/")))
        if not p.startswith(root + os.sep) or not os.path.isfile(p):
            return self.send(404, {})
        size = os.path.getsize(p)
        start, end, code = 0, size - 1, 200
        r = re.fullmatch(r"bytes=(\d*)-(\d*)", self.headers.get("Range", ""))
        if r and (r.group(1) or r.group(2)):
            code = 206
            if r.group(1):
                start, end = int(r.group(1)), min(int(r.group(2) or end), end)
            else:
                start = max(size - int(r.group(2)), 0)
            if start > end:
                return self.send(416, headers=[("Content-Range", f"bytes */{size}")])
        self.send_response(code)
        self.send_header("Content-Type", "application/octet-stream")
        self.send_header("Content-Length", str(end - start + 1))
        self.send_header("Accept-Ranges", "bytes")
        if code == 206:
            self.send_header("Content-Range", f"bytes {start}-{end}/{size}")
        self.end_headers()
        with open(p, "rb") as f:
            self.connection.sendfile(f, start, end - start + 1)

    def do_POST(self):
        path, q = self.parse()
        if path == "/api/shorten":
            long = json.loads(self.body() or b"{}").get("url", "")
            if not long.startswith(("http://", "https://")):
                return self.send(400, {})
            sid = hashlib.sha256(long.encode()).hexdigest()[:8]
            with LOCK:
                SHORT[sid] = long
            return self.send(200, {"short": f"http://{self.headers['Host']}/s/{sid}"})
        if path == "/api/bimg":
            data = self.body()
            if len(data) > IMG_LIMIT.get(q.get("kind"), 0):
                return self.send(413, {})
            iid = secrets.token_urlsafe(12)
            with LOCK:
                IMAGES[iid] = data
            return self.send(200, {"id": iid})
        if path == "/upload/drive/v3/files":
            self.upload(None)
        else:
            self.send(404, {})

    def do_PATCH(self):
        path, _ = self.parse()
        if path.startswith("/upload/drive/v3/files/"):
            self.upload(path[23:])
        else:
            self.send(404, {})

    def upload(self, fid):
        files = self.files()
        if files is None:
            return
        meta, data = multipart(self.body(), self.headers.get("Content-Type", ""))
        meta = json.loads(meta)
        with LOCK:
            if fid is None:
                fid = secrets.token_urlsafe(16)
                files[fid] = {"name": meta.get("name", ""), "parents": meta.get("parents", []), "data": data}
            elif fid in files:
                files[fid].update(data=data, **({"name": meta["name"]} if "name" in meta else {}))
            else:
                return self.send(404, {})
        self.send(200, {"id": fid, "name": files[fid]["name"]})


if __name__ == "__main__":
    port_file, MODELS = sys.argv[1], sys.argv[2]
    srv = ThreadingHTTPServer(("127.0.0.1", 0), Handler)
    with open(port_file + ".tmp", "w") as f:
        f.write(str(srv.server_address[1]))
    os.replace(port_file + ".tmp", port_file)
    srv.serve_forever()
