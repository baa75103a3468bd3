# Stand-in routes for what recording reads (loaded by stubs/server.py): a station's programme guide
# and the live stream itself, an endless ICY stream of a generated tone (WAV, 8 kHz mono) whose
# StreamTitle steps through the station's titles. The station page (stream URL, recording opt-out)
# is routes_catalog.py's.
# Data: the fixture's "stations" section: id, slug, name, titles, titleSeconds, recordingOptOut,
# schedule (slots of showId, name, day Mon=0..Sun=6 or date, startMin, endMin).
import math
import struct
import time

TUNE = "/tunewell.example/v1/stations/"
RATE = 8000
METAINT = 8000


def station(req, key, value):
    return next((s for s in req.fixture.get("stations", []) if s.get(key) == value), None)


def schedule(req):
    s = station(req, "id", req.match.group(1))
    if s is None:
        return 404, {"error": "not_found"}
    return 200, {"slots": s.get("schedule", [])}


def live(req):
    s = station(req, "slug", req.match.group(1))
    if s is None:
        return 404, {"error": "not_found"}
    icy = req.headers.get("Icy-MetaData") == "1"
    titles = s.get("titles") or [s["name"]]
    every = float(s.get("titleSeconds", 10))
    headers = {"Content-Type": "audio/wav", "icy-name": s["name"]}
    if icy:
        headers["icy-metaint"] = str(METAINT)

    def meta(text):
        data = ("StreamTitle='%s';" % text.replace("'", "")).encode() if text else b""
        data += b"\0" * (-len(data) % 16)
        return bytes([len(data) // 16]) + data

    def stream(out):
        # A WAV header that claims the largest size, then the tone, paced in real time.
        size = 0x7FFFFFF0
        pcm = b"RIFF" + struct.pack("<I", size + 36) + b"WAVEfmt " + struct.pack("<IHHIIHH", 16, 1, 1, RATE, RATE * 2, 2, 16)
        pcm += b"data" + struct.pack("<I", size)
        start, n, sent, shown = time.time(), 0, 0, None
        try:
            while True:
                while len(pcm) < METAINT:
                    pcm += struct.pack("<h", int(8000 * math.sin(2 * math.pi * 440 * n / RATE)))
                    n += 1
                chunk, pcm = pcm[:METAINT], pcm[METAINT:]
                out.write(chunk)
                sent += len(chunk)
                if icy:
                    title = titles[int((time.time() - start) / every) % len(titles)]
                    out.write(meta(title if title != shown else None))
                    shown = title
                out.flush()
                time.sleep(max(0.0, start + sent / (RATE * 2) - time.time()))
        except (BrokenPipeError, ConnectionResetError):
            pass

    return 200, stream, headers


ROUTES = [
    ("GET", TUNE + r"([^/]+)/schedule", schedule),
    ("GET", r"/stream-origin\.example/live/([a-z0-9-]+)", live),
]
