"""Stand-in for the radio stream server at http://stream.example:8005.

/radio is the live stream: silent MP3 frames at 128 kbit/s; asked for ICY metadata (Icy-MetaData: 1)
it sends an icy-metaint header and a metadata block after every interval, whose StreamTitle is the
current entry of playlist.txt (a new entry each SONG_SECONDS). /archive/<name>.mp3 serves the same
silence as a recording. Every connection ends after at most CONNECTION_SECONDS.
"""
import os
import time
from http.server import BaseHTTPRequestHandler

PLAYLIST = os.path.join(os.path.dirname(os.path.abspath(__file__)), "playlist.txt")
# one MPEG-1 Layer III frame, 128 kbit/s, 44.1 kHz, no padding: 417 bytes, all samples silent
FRAME = bytes([0xFF, 0xFB, 0x90, 0x64]) + bytes(413)
BYTES_PER_SECOND = 16000
# about one second of whole frames between two metadata blocks
CHUNK = FRAME * (BYTES_PER_SECOND // len(FRAME))
SONG_SECONDS = 60
CONNECTION_SECONDS = 30


def current_title():
    with open(PLAYLIST, encoding="utf-8") as f:
        titles = [line.strip() for line in f if line.strip()]
    return titles[int(time.time() // SONG_SECONDS) % len(titles)]


def metadata_block():
    meta = ("StreamTitle='%s';" % current_title().replace("'", "")).encode("utf-8")
    meta += bytes(-len(meta) % 16)
    return bytes([len(meta) // 16]) + meta


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.0"

    def do_GET(self):
        if self.path != "/radio" and not (self.path.startswith("/archive/") and self.path.endswith(".mp3")):
            self.send_error(404)
            return
        with_meta = self.path == "/radio" and self.headers.get("Icy-MetaData") == "1"
        self.send_response(200)
        self.send_header("Content-Type", "audio/mpeg")
        self.send_header("Cache-Control", "no-cache")
        if with_meta:
            self.send_header("icy-metaint", str(len(CHUNK)))
        self.end_headers()
        end = time.time() + CONNECTION_SECONDS
        try:
            while time.time() < end:
                self.wfile.write(CHUNK)
                if with_meta:
                    self.wfile.write(metadata_block())
                self.wfile.flush()
                time.sleep(len(CHUNK) / BYTES_PER_SECOND)
        except (BrokenPipeError, ConnectionResetError):
            pass
