"""Stand-in for the help service at help-service.example (port 80, and 443 with TLS through run).

/help_mlh.php takes a help request, checks it the way the app signs it and records it;
/armlh/scheduler.php answers the broadcast schedule (scheduler.py).
"""
import hashlib
import threading
import time
from http.server import BaseHTTPRequestHandler
from urllib.parse import parse_qs, urlsplit

import scheduler

SALT = "ru.renvito.help"
FIELDS = ("u_name", "u_surname", "u_phone", "u_type", "latitude", "longtitude", "accuracy")
REQUIRED = ("u_name", "u_surname", "u_phone", "latitude", "longtitude", "accuracy")
REPEAT_SECONDS = 20 * 60

requests = {}  # phone -> time of its last recorded request
lock = threading.Lock()


def help_request(params):
    """Returns the service's answer to one help request."""
    if "check" not in params or any(f not in params for f in FIELDS) or any(not params[f] for f in REQUIRED):
        return "NO_FIELDS"
    check = hashlib.md5("".join(params[f] + SALT for f in FIELDS).encode("utf-8")).hexdigest()
    if check != params["check"]:
        return "BAD_CHECK"
    now = time.time()
    with lock:
        last = requests.get(params["u_phone"])
        if last is not None and now - last < REPEAT_SECONDS:
            return "ALREADY"
        requests[params["u_phone"]] = now
    return "OK"


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        params = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        if url.path == "/help_mlh.php":
            self.answer(200, "text/plain", help_request(params))
        elif url.path == "/armlh/scheduler.php":
            self.answer(200, "application/json", scheduler.answer(params.get("hash")))
        else:
            self.answer(404, "text/plain", "not found")

    def answer(self, code, content_type, text):
        body = text.encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", content_type + "; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)
