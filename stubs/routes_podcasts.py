# Stand-in routes for podcasts, loaded by stubs/server.py: show and episode pages on the content
# origins, each show's RSS feed and its episodes' audio (a generated WAV tone, with Range), and
# the source policy on the account origin. Data: the fixture's "podcasts" section (id, slug,
# title, image, description, episodes: id, slug, title, seconds, publishedAtMs, description,
# transcript [[startMs, text], ...], appearsAfterS, silence [[fromS, toS], ...]) and
# "disabledSources". An episode with appearsAfterS is published that many seconds after the server
# started, as a new episode. An episode's tone is silent over each of its silence stretches.
import io
import math
import struct
import time
import wave
from email.utils import formatdate
from xml.sax.saxutils import escape, quoteattr

STARTED = time.time()
_AUDIO = {}


def _show(req, slug):
    return next((p for p in req.fixture.get("podcasts", []) if p.get("slug") == slug), None)


def _episodes(req, show):
    """The show's episodes published by now, newest first, with their publish time."""
    out = []
    for i, e in enumerate(show.get("episodes", [])):
        after = e.get("appearsAfterS")
        if after is not None and time.time() - STARTED < after:
            continue
        at = e.get("publishedAtMs") or int((STARTED + (after or 0)) * 1000) - (0 if after is not None else (i + 1) * 86_400_000)
        out.append(dict(e, publishedAtMs=at))
    return sorted(out, key=lambda e: -e["publishedAtMs"])


def _media_url(req, show, e):
    return f"{req.base()}/castsite.example/media/{show['slug']}/{e['slug']}.wav"


def _podcast(show):
    return {k: show.get(k) for k in ("id", "slug", "title", "image")}


def _episode(req, show, e):
    return {"id": e["id"], "slug": e["slug"], "title": e["title"], "audioUrl": _media_url(req, show, e), "image": e.get("image"),
            "durationSeconds": e.get("seconds"), "publishedAtMs": e["publishedAtMs"]}


def show_page(req):
    show = _show(req, req.match.group(1))
    if not show:
        return 404, {"error": "not_found"}
    return 200, {"podcast": _podcast(show), "description": show.get("description"),
                 "episodes": [_episode(req, show, e) for e in _episodes(req, show)]}


def episode_page(req):
    show = _show(req, req.match.group(1))
    e = next((e for e in _episodes(req, show) if e["slug"] == req.match.group(2)), None) if show else None
    if not e:
        return 404, {"error": "not_found"}
    lines = e.get("transcript") or []
    page = {"podcast": _podcast(show), "episode": _episode(req, show, e), "description": e.get("description")}
    if lines:
        page["transcript"] = {"lines": [{"startMs": at, "endMs": (lines[i + 1][0] if i + 1 < len(lines) else None), "text": t}
                                        for i, (at, t) in enumerate(lines)]}
    return 200, page


def feed(req):
    show = _show(req, req.match.group(1))
    if not show:
        return 404, "no such feed"
    items = "".join(
        f"<item><title>{escape(e['title'])}</title><guid isPermaLink=\"false\">{escape(e['id'])}</guid>"
        f"<enclosure url={quoteattr(_media_url(req, show, e))} type=\"audio/wav\"/>"
        f"<pubDate>{formatdate(e['publishedAtMs'] / 1000, usegmt=True)}</pubDate>"
        f"<itunes:duration>{e.get('seconds', 0)}</itunes:duration></item>"
        for e in _episodes(req, show))
    body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">"
            f"<channel><title>{escape(show['title'])}</title><description>{escape(show.get('description') or '')}</description>"
            f"{items}</channel></rss>")
    return 200, body, {"Content-Type": "application/rss+xml"}


def _tone(seconds, silence=()):
    """A 440 Hz mono tone of [seconds] at 8 kHz, silent over each [from, to] of [silence], as WAV bytes."""
    key = (seconds, tuple(map(tuple, silence)))
    if key not in _AUDIO:
        quiet = lambda i: any(a * 8000 <= i < b * 8000 for a, b in silence)
        buf = io.BytesIO()
        with wave.open(buf, "wb") as w:
            w.setnchannels(1)
            w.setsampwidth(2)
            w.setframerate(8000)
            w.writeframes(b"".join(struct.pack("<h", 0 if quiet(i) else int(8000 * math.sin(2 * math.pi * 440 * i / 8000)))
                                   for i in range(int(seconds * 8000))))
        _AUDIO[key] = buf.getvalue()
    return _AUDIO[key]


def media(req):
    show = _show(req, req.match.group(1))
    e = next((e for e in _episodes(req, show) if e["slug"] == req.match.group(2)), None) if show else None
    if not e:
        return 404, "no such file"
    data = _tone(e.get("seconds", 10), e.get("silence", ()))
    rng = req.headers.get("Range", "")
    if not rng.startswith("bytes="):
        return 200, data, {"Content-Type": "audio/wav", "Accept-Ranges": "bytes"}
    first, _, last = rng[6:].partition("-")
    start, end = int(first or 0), min(int(last) if last else len(data) - 1, len(data) - 1)
    if start >= len(data):
        return 416, b"", {"Content-Range": f"bytes */{len(data)}"}
    return 206, data[start:end + 1], {"Content-Type": "audio/wav", "Content-Range": f"bytes {start}-{end}/{len(data)}"}


def policy(req):
    return 200, {"disabled": req.fixture.get("disabledSources", [])}


ROUTES = [
    ("GET", r"/[a-z.-]+/v1/podcasts/([a-z0-9-]+)", show_page),
    ("GET", r"/[a-z.-]+/v1/podcasts/([a-z0-9-]+)/([a-z0-9-]+)", episode_page),
    ("GET", r"/castsite\.example/feeds/([a-z0-9-]+)\.xml", feed),
    ("GET", r"/castsite\.example/media/([a-z0-9-]+)/([a-z0-9-]+)\.wav", media),
    ("GET", r"/api\.app\.example/v1/sources/policy", policy),
]
