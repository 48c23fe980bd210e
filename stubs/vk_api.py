"""Stand-in for the VK API at https://api.vk.com (port 443, TLS with the certificate made by run).

POST /method/wall.get (owner_id, offset, count) answers the owner's posts from wall.json, newest
first, with photo attachments served from /photos/; POST /method/audio.get (owner_id) answers the
owner's recordings from audio.json once an access_token is sent. Errors come as VK error objects.
"""
import json
import os
from http.server import BaseHTTPRequestHandler
from urllib.parse import parse_qs

HERE = os.path.dirname(os.path.abspath(__file__))
PHOTO_WIDTHS = (75, 130, 604, 807)


def load(name):
    with open(os.path.join(HERE, name), encoding="utf-8") as f:
        return json.load(f)


def error(code, message):
    return {"error": {"error_code": code, "error_msg": message}}


def photo(post_id, number):
    sizes = {"photo_%d" % w: "https://api.vk.com/photos/%d.png?post=%d&n=%d" % (w, post_id, number) for w in PHOTO_WIDTHS}
    return {"type": "photo", "photo": dict(id=post_id * 10 + number, **sizes)}


def wall_get(params):
    posts = load("wall.json").get(params.get("owner_id"))
    if posts is None:
        return error(100, "One of the parameters specified was missing or invalid: owner_id is incorrect")
    posts = sorted(posts, key=lambda p: p["date"], reverse=True)
    offset, count = int(params.get("offset", 0)), int(params.get("count", 20))
    items = [{"id": p["id"], "owner_id": int(params["owner_id"]), "date": p["date"], "text": p["text"],
              "attachments": [photo(p["id"], n) for n in range(p["photos"])]}
             for p in posts[offset:offset + count]]
    return {"response": {"count": len(posts), "items": items}}


def audio_get(params):
    if not params.get("access_token"):
        return error(5, "User authorization failed: no access_token passed.")
    tracks = load("audio.json").get(params.get("owner_id"))
    if tracks is None:
        return error(100, "One of the parameters specified was missing or invalid: owner_id is incorrect")
    return {"response": {"count": len(tracks), "items": tracks}}


METHODS = {"wall.get": wall_get, "audio.get": audio_get}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode("utf-8")
        params = {k: v[0] for k, v in parse_qs(body).items()}
        name = self.path[len("/method/"):].split("?")[0] if self.path.startswith("/method/") else ""
        method = METHODS.get(name)
        answer = method(params) if method else error(3, "Unknown method passed")
        self.send(200, "application/json; charset=utf-8", json.dumps(answer, ensure_ascii=False).encode("utf-8"))

    def do_GET(self):
        name = os.path.basename(self.path.split("?")[0])
        path = os.path.join(HERE, "photos", name)
        if not self.path.startswith("/photos/") or not os.path.isfile(path):
            self.send_error(404)
            return
        with open(path, "rb") as f:
            self.send(200, "image/png", f.read())

    def send(self, code, content_type, body):
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)
