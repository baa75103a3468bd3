# Stand-in routes for the catalogue on the content origins (loaded by stubs/server.py): home
# blocks, search with tabs and paging, browse pages, collections, books, artists, charts, the radio
# guide, station pages, nearby, surf, waves and signals, now-playing details, peaks, media refresh,
# song art, an item's video, the station catalogue file and the radio-browser directory search; an
# HLS stream per station whose "stream" is "hls" (a live window of MP3 segments made with ffmpeg on
# first use, an ID3 title on each segment), placeholder PNG art, and book chapter audio (a tone,
# with Range). JSON pages carry an ETag and answer 304 to a matching If-None-Match. The ICY streams
# are routes_record.py's (/stream-origin.example/live/<slug>).
# Data: the fixture's "stations" (id, slug, name, country, city, lat, lon, rank, genres, network,
# about, titles "Artist - Song", titleSeconds, stream, schedule), "podcasts" (routes_podcasts.py;
# here with genres, chapters [[startMs, title]] and an episode's "video" id), "books" (chapters of
# id, slug, title, seconds), "collections" (items "kind:slug"), "hot" (the home's hot shelf, items
# "kind:slug"), "countries", "networks", "artists" (about, "videos" {song title: video id}), "waves"
# and "radioBrowser" (directory entries; "stream" names a station whose stream they carry).
import calendar
import hashlib
import json
import math
import os
import re
import struct
import subprocess
import tempfile
import time
import zlib

import routes_podcasts as podcasts

STARTED = time.time()
PAGE = 4
SEG_S = 2
HLS = {}
SIGNALS = {"batches": set(), "likes": {}}
WAVES = {}


def slug(text):
    return re.sub(r"[^a-z0-9]+", "-", text.lower()).strip("-")


def words_in(query, *texts):
    hay = " ".join(t or "" for t in texts).lower()
    return all(w in hay for w in query.lower().split())


# ---- the fixture, read as cards --------------------------------------------------------------

def stations(req):
    return req.fixture.get("stations", [])


def by(items, key, value):
    return next((i for i in items if i.get(key) == value), None)


def title_at(s, at):
    titles = s.get("titles") or []
    return titles[int((at - STARTED) / float(s.get("titleSeconds", 10))) % len(titles)] if titles else None


def stream_url(req, s):
    if s.get("stream") == "hls":
        return f"{req.base()}/stream-origin.example/hls/{s['slug']}/master.m3u8"
    return f"{req.base()}/stream-origin.example/live/{s['slug']}"


def art(req, name):
    return f"{req.base()}/stream-origin.example/art/{slug(name)}.png"


def station_card(req, s):
    card = {k: s.get(k) for k in ("id", "slug", "name", "country", "city")}
    card.update(kind="station", logo=art(req, s["slug"]), streamUrl=stream_url(req, s), genres=s.get("genres", []), subtitle=s.get("city"))
    return card


def show_card(req, p):
    return dict(podcasts._podcast(p), kind="show", subtitle=p.get("description"), image=p.get("image") or art(req, p["slug"]))


def episode_cards(req, p):
    return [dict(podcasts._episode(req, p, e), kind="episode", show=podcasts._podcast(p)) for e in podcasts._episodes(req, p)]


def book_card(req, b):
    return {"kind": "book", "id": b["id"], "slug": b["slug"], "title": b["title"], "subtitle": b.get("author"), "image": art(req, b["slug"])}


def songs(req):
    """Every song the stations announce, with the stations that play it, most played first."""
    found = {}
    for s in stations(req):
        for t in s.get("titles", []):
            artist, _, title = t.partition(" - ")
            song = found.setdefault(slug(t), {"slug": slug(t), "title": title, "artist": artist, "stations": []})
            song["stations"].append(s)
    return sorted(found.values(), key=lambda g: (-len(g["stations"]), g["title"]))


def song_row(req, g):
    return {"slug": g["slug"], "title": g["title"], "artist": g["artist"], "image": art(req, g["slug"])}


def artist_card(a):
    return {"kind": "artist", "id": "artist-" + a["slug"], "slug": a["slug"], "title": a["name"], "subtitle": f"{a['plays']} plays"}


def artists(req):
    out = {}
    for g in songs(req):
        a = out.setdefault(slug(g["artist"]), {"slug": slug(g["artist"]), "name": g["artist"], "plays": 0, "songs": []})
        a["plays"] += len(g["stations"])
        a["songs"].append(g)
    return sorted(out.values(), key=lambda a: (-a["plays"], a["name"]))


def item_card(req, ref):
    """A collection item "kind:slug" as its card."""
    kind, _, key = ref.partition(":")
    if kind == "station" and by(stations(req), "slug", key):
        return station_card(req, by(stations(req), "slug", key))
    if kind == "show" and podcasts._show(req, key):
        return show_card(req, podcasts._show(req, key))
    if kind == "book" and by(req.fixture.get("books", []), "slug", key):
        return book_card(req, by(req.fixture["books"], "slug", key))
    return None


def matching(items, tags):
    """The items sharing a tag with [tags] first, then the others; all of them when [tags] is empty."""
    return sorted(items, key=lambda i: -len(set(i.get("genres", [])) & set(tags)))


def wave_tags(req, wave):
    w = by(req.fixture.get("waves", []), "id", wave)
    return (w or {}).get("tags", [])


def etagged(fn):
    """The page of [fn] with an ETag; 304 when the client holds it already."""
    def run(req):
        reply = fn(req)
        if reply[0] != 200 or not isinstance(reply[1], (dict, list)):
            return reply
        body = json.dumps(reply[1], sort_keys=True)
        tag = '"' + hashlib.sha1(body.encode()).hexdigest()[:16] + '"'
        if req.headers.get("If-None-Match") == tag:
            return 304, b"", {"ETag": tag}
        return 200, body, {"ETag": tag, "Content-Type": "application/json"}
    return run


# ---- pages -----------------------------------------------------------------------------------

@etagged
def home(req):
    tags = wave_tags(req, req.query.get("wave")) + [t for t in req.query.get("tastes", "").split(",") if t]
    media = req.query.get("media")
    ranked = matching(sorted(stations(req), key=lambda s: -s.get("rank", 0)), tags)
    shows = matching(req.fixture.get("podcasts", []), tags)
    radio = media != "podcasts" and ranked
    hot = [c for c in (item_card(req, ref) for ref in req.fixture.get("hot", [])) if c and media != ("podcasts" if c["kind"] == "station" else "radio")]
    blocks = [{"type": "hero", "title": "On air now", "subtitle": ranked[0].get("about"), "card": station_card(req, ranked[0])}] if radio else []
    blocks.append({"type": "shelf", "id": "hot", "title": "Hot right now", "cards": hot})
    if radio:
        blocks.append({"type": "shelf", "id": "stations", "title": "Stations", "cards": [station_card(req, s) for s in ranked]})
        blocks.append({"type": "chart", "title": "Most played artists", "cards": [artist_card(a) for a in artists(req)[:5]]})
    if media != "radio":
        new = sorted((c for p in shows for c in episode_cards(req, p)), key=lambda c: -c["publishedAtMs"])
        blocks.append({"type": "shelf", "id": "new", "title": "New episodes", "cards": new[:10]})
        blocks.append({"type": "shelf", "id": "podcasts", "title": "Podcasts", "cards": [show_card(req, p) for p in shows]})
        blocks.append({"type": "shelf", "id": "books", "title": "Audiobooks", "cards": [book_card(req, b) for b in req.fixture.get("books", [])]})
    return 200, {"blocks": [b for b in blocks if b.get("cards") or b.get("card")]}


@etagged
def search(req):
    q, tab = req.query.get("q", "").strip(), req.query.get("tab", "all")
    if not q:
        return 400, {"error": "no_query"}
    rows = []
    if tab in ("all", "radio"):
        rows += [station_card(req, s) for s in sorted(stations(req), key=lambda s: -s.get("rank", 0))
                 if words_in(q, s["name"], s.get("city"), " ".join(s.get("genres", [])))]
    if tab in ("all", "podcast"):
        for p in req.fixture.get("podcasts", []):
            rows += [show_card(req, p)] if words_in(q, p["title"], p.get("description"), " ".join(p.get("genres", []))) else []
            rows += [c for c in episode_cards(req, p) if words_in(q, c["title"])]
    if tab == "all":
        rows += [book_card(req, b) for b in req.fixture.get("books", []) if words_in(q, b["title"], b.get("author"))]
        rows += [artist_card(a) for a in artists(req) if words_in(q, a["name"])]
    start = int(req.query.get("cursor") or 0)
    more = start + PAGE < len(rows)
    return 200, {"rows": rows[start:start + PAGE], "next": str(start + PAGE) if more else None}


def links(items, key, names=None):
    counts = {}
    for i in items:
        for v in ([i[key]] if isinstance(i.get(key), str) else i.get(key) or []):
            counts[v] = counts.get(v, 0) + 1
    return [{"id": v, "title": (names or {}).get(v, v.title()), "count": n} for v, n in sorted(counts.items())]


@etagged
def browse(req):
    kind, arg = req.match.group(1), req.match.group(2)
    all_st, shows, books = stations(req), req.fixture.get("podcasts", []), req.fixture.get("books", [])
    countries = req.fixture.get("countries", {})
    networks = {n["id"]: n["name"] for n in req.fixture.get("networks", [])}
    if arg is None:
        pages = {
            "radio": ("Radio", links(all_st, "genres"), [("Popular stations", [station_card(req, s) for s in all_st])]),
            "podcasts": ("Podcasts", links(shows, "genres"), [("Shows", [show_card(req, p) for p in shows])]),
            "audiobooks": ("Audiobooks", links(books, "genres"), [("Books", [book_card(req, b) for b in books])]),
            "genres": ("Genres", links(all_st + shows + books, "genres"), []),
            "locations": ("Locations", links(all_st, "country", countries), []),
        }
        if kind not in pages:
            return 404, {"error": "not_found"}
        title, found, sections = pages[kind]
    else:
        field = {"genres": "genres", "countries": "country", "networks": "network"}.get(kind)
        picked = [s for s in all_st if field and (arg in s.get(field, []) if field == "genres" else s.get(field) == arg)]
        title = {"countries": countries.get(arg, arg), "networks": networks.get(arg, arg)}.get(kind, arg.title())
        found = links(picked, "network", networks) if kind != "networks" else []
        if kind == "countries":
            sections = [(c, [station_card(req, s) for s in picked if s.get("city") == c]) for c in sorted({s.get("city") for s in picked})]
        else:
            sections = [("Stations", [station_card(req, s) for s in picked])]
        if kind == "genres":
            sections += [("Podcasts", [show_card(req, p) for p in shows if arg in p.get("genres", [])]),
                         ("Audiobooks", [book_card(req, b) for b in books if arg in b.get("genres", [])])]
    sections = [{"title": t, "cards": c} for t, c in sections if c]
    if not found and not sections:
        return 404, {"error": "not_found"}
    return 200, {"title": title, "links": found, "sections": sections}


@etagged
def collections_hub(req):
    return 200, {"cards": [{"id": c["id"], "title": c["title"], "image": art(req, c["id"]), "count": len(c.get("items", []))}
                           for c in req.fixture.get("collections", [])]}


@etagged
def collection(req):
    c = by(req.fixture.get("collections", []), "id", req.match.group(1))
    if not c:
        return 404, {"error": "not_found"}
    items = [card for card in (item_card(req, ref) for ref in c.get("items", [])) if card]
    return 200, {"id": c["id"], "title": c["title"], "about": c.get("about"), "items": items}


def chapters(req, b):
    return [{"id": ch["id"], "slug": ch["slug"], "title": ch["title"], "durationSeconds": ch.get("seconds"),
             "audioUrl": f"{req.base()}/castsite.example/books/{b['slug']}/{ch['slug']}.wav"} for ch in b.get("chapters", [])]


@etagged
def book(req):
    b = by(req.fixture.get("books", []), "slug", req.match.group(1))
    if not b:
        return 404, {"error": "not_found"}
    return 200, {"id": b["id"], "slug": b["slug"], "title": b["title"], "author": b.get("author"), "cover": art(req, b["slug"]),
                 "about": b.get("about"), "chapters": chapters(req, b)}


@etagged
def artist(req):
    a = by(artists(req), "slug", req.match.group(1))
    if not a:
        return 404, {"error": "not_found"}
    played = {s["slug"]: s for g in a["songs"] for s in g["stations"]}
    about = by(req.fixture.get("artists", []), "slug", a["slug"]) or {}
    return 200, {"slug": a["slug"], "name": a["name"], "about": about.get("about"),
                 "songs": [song_row(req, g) for g in a["songs"]], "stations": [station_card(req, s) for s in played.values()]}


@etagged
def charts(req):
    return 200, {"title": "Most played songs", "songs": [song_row(req, g) for g in songs(req)]}


def slots_of(s, now):
    """The station's slots as (start, end) in epoch seconds (the station's day is UTC), this week and next."""
    monday = (now // 86400 - (time.gmtime(now).tm_wday)) * 86400
    for slot in s.get("schedule", []):
        if "date" in slot:
            day0 = [calendar.timegm(time.strptime(slot["date"], "%Y-%m-%d"))]
        else:
            day0 = [monday + (week * 7 + slot["day"]) * 86400 for week in (0, 1)]
        for d in day0:
            yield slot, d + slot["startMin"] * 60, d + slot["endMin"] * 60


@etagged
def guide(req):
    now = int(time.time())
    entries = []
    for s in stations(req):
        ahead = sorted((t for t in slots_of(s, now) if t[2] > now), key=lambda t: t[1])[:2]
        entries += [{"station": station_card(req, s), "showId": slot["showId"], "name": slot["name"],
                     "startMs": start * 1000, "endMs": end * 1000} for slot, start, end in ahead]
    return 200, {"entries": sorted(entries, key=lambda e: e["startMs"])}


def tracks(req, s):
    """The songs the station played lately, newest first."""
    every, now = float(s.get("titleSeconds", 10)), time.time()
    out = []
    for n in range(10):
        at = now - n * every
        title = title_at(s, at) if at >= STARTED else None
        started = int((STARTED + int((at - STARTED) / every) * every) * 1000)
        if title:
            artist, _, song = title.partition(" - ")
            out.append({"title": song, "artist": artist, "image": art(req, title), "atMs": started})
    return out


@etagged
def station_page(req):
    s = by(stations(req), "slug", req.match.group(1))
    if not s:
        return 404, {"error": "not_found"}
    return 200, {"station": station_card(req, s), "about": s.get("about"), "recordingOptOut": bool(s.get("recordingOptOut"))}


def distance_km(a, b):
    r = math.pi / 180
    h = math.sin((b[0] - a[0]) * r / 2) ** 2 + math.cos(a[0] * r) * math.cos(b[0] * r) * math.sin((b[1] - a[1]) * r / 2) ** 2
    return 2 * 6371 * math.asin(math.sqrt(h))


@etagged
def nearby(req):
    try:
        at = tuple(float(v) for v in req.query.get("at", "").split(","))
    except ValueError:
        return 400, {"error": "bad_point"}
    placed = [(distance_km(at, (s["lat"], s["lon"])), s) for s in stations(req) if "lat" in s and len(at) == 2]
    return 200, {"stations": [station_card(req, s) for d, s in sorted(placed, key=lambda p: p[0]) if d <= 300]}


@etagged
def surf(req):
    tags = wave_tags(req, req.query.get("wave"))
    likes = SIGNALS["likes"]
    cards = [station_card(req, s) for s in matching(stations(req), tags)]
    cards += [c for p in matching(req.fixture.get("podcasts", []), tags) for c in episode_cards(req, p)[:1]]
    return 200, {"cards": sorted(cards, key=lambda c: -likes.get(c["id"], 0))}


@etagged
def waves(req):
    media = req.query.get("media")
    return 200, {"waves": [w for w in req.fixture.get("waves", []) if media is None or w.get("media") in (None, media)]}


def current_wave(req):
    b = req.json()
    if not b.get("wave"):
        return 400, {"error": "no_wave"}
    WAVES[req.account or "anonymous"] = b
    return 200, {"wave": b["wave"]}


def signals(req):
    b = req.json()
    if b.get("batch") in SIGNALS["batches"]:
        return 200, {"accepted": 0}
    SIGNALS["batches"].add(b.get("batch"))
    for s in b.get("signals", []):
        if s.get("kind") == "like":
            SIGNALS["likes"][s.get("id")] = SIGNALS["likes"].get(s.get("id"), 0) + 1
    return 200, {"accepted": len(b.get("signals", []))}


def episode_by_id(req, ident):
    """(audio URL, seconds, chapters) of a published episode or a book chapter with [ident]."""
    for p in req.fixture.get("podcasts", []):
        for e in podcasts._episodes(req, p):
            if e["id"] == ident:
                return podcasts._media_url(req, p, e), e.get("seconds", 10), e.get("chapters", [])
    for b in req.fixture.get("books", []):
        for ch in chapters(req, b):
            if ch["id"] == ident:
                return ch["audioUrl"], ch["durationSeconds"] or 10, []
    return None


@etagged
def now_info(req):
    kind, _, ident = req.query.get("item", "").partition(":")
    if kind == "radio":
        s = by(stations(req), "id", ident)
        if not s:
            return 404, {"error": "not_found"}
        title = title_at(s, time.time())
        artist, _, song = (title or "").partition(" - ")
        return 200, {"title": song or None, "artist": artist or None, "image": title and art(req, title), "tracks": tracks(req, s)}
    found = episode_by_id(req, ident) if kind == "podcast_episode" else None
    if not found:
        return 404, {"error": "not_found"}
    return 200, {"chapters": [{"startMs": at, "title": t} for at, t in found[2]]}


def peaks(req):
    kind, _, ident = req.query.get("item", "").partition(":")
    found = episode_by_id(req, ident) if kind == "podcast_episode" else None
    if not found:
        return 404, {"error": "not_found"}
    pcm = podcasts._tone(found[1])[44:]
    samples = struct.unpack(f"<{len(pcm) // 2}h", pcm[:len(pcm) // 2 * 2])
    bins = [samples[i * len(samples) // 100:(i + 1) * len(samples) // 100] for i in range(100)]
    rms = [math.sqrt(sum(v * v for v in b) / len(b)) if b else 0.0 for b in bins]
    top = max(rms) or 1.0
    return 200, [round(v / top, 3) for v in rms]


def media_refresh(req):
    found = episode_by_id(req, req.query.get("episode", ""))
    if not found:
        return 404, {"error": "not_found"}
    return 200, {"url": found[0], "expiresAtMs": int(time.time() * 1000) + 3_600_000}


def song_art(req):
    g = by(songs(req), "slug", slug(req.query.get("title", "")))
    if not g:
        return 404, {"error": "not_found"}
    return 200, {"url": f"https://service.example/art/{g['slug']}.png"}


def video(req):
    """The video id of an episode, or of the song [title] a station plays; 404 when it has none."""
    kind, _, ident = req.query.get("item", "").partition(":")
    found = None
    if kind == "podcast_episode":
        found = next((e.get("video") for p in req.fixture.get("podcasts", []) for e in podcasts._episodes(req, p) if e["id"] == ident), None)
    s, title = by(stations(req), "id", ident), req.query.get("title", "")
    if kind == "radio" and s and title in s.get("titles", []):
        artist, _, song = title.partition(" - ")
        found = (by(req.fixture.get("artists", []), "slug", slug(artist)) or {}).get("videos", {}).get(song)
    if not found:
        return 404, {"error": "not_found"}
    return 200, {"id": found}


def png(req):
    """A 64x64 placeholder of one colour, picked from the name."""
    rgb = hashlib.sha1(req.match.group(1).encode()).digest()[:3]
    rows = b"".join(b"\0" + rgb * 64 for _ in range(64))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    data = b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 64, 64, 8, 2, 0, 0, 0)) + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b"")
    return 200, data, {"Content-Type": "image/png"}


def chapter_audio(req):
    b = by(req.fixture.get("books", []), "slug", req.match.group(1))
    ch = by(b.get("chapters", []), "slug", req.match.group(2)) if b else None
    if not ch:
        return 404, "no such file"
    data = podcasts._tone(ch.get("seconds", 10))
    asked = re.fullmatch(r"bytes=(\d+)-(\d*)", req.headers.get("Range", ""))
    if not asked:
        return 200, data, {"Content-Type": "audio/wav", "Accept-Ranges": "bytes"}
    start = int(asked.group(1))
    end = min(int(asked.group(2) or len(data) - 1), len(data) - 1)
    if start >= len(data):
        return 416, b"", {"Content-Range": f"bytes */{len(data)}"}
    return 206, data[start:end + 1], {"Content-Type": "audio/wav", "Content-Range": f"bytes {start}-{end}/{len(data)}"}


@etagged
def catalogue(req):
    keys = ("id", "slug", "name", "country", "city", "lat", "lon", "rank", "genres")
    return 200, {"stations": [dict({k: s[k] for k in keys if k in s}, logo=art(req, s["slug"]), streamUrl=stream_url(req, s))
                              for s in stations(req)]}


def radio_browser(req):
    q, limit = req.query.get("name", "").lower(), int(req.query.get("limit") or 20)
    found = [r for r in req.fixture.get("radioBrowser", []) if q in r["name"].lower()
             and not (req.query.get("hidebroken") == "true" and r.get("lastcheckok") == 0)]
    found.sort(key=lambda r: r.get("clickcount", 0), reverse=req.query.get("reverse") == "true")
    out = []
    for r in found[:limit]:
        s = by(stations(req), "slug", r.get("stream"))
        out.append(dict({k: v for k, v in r.items() if k != "stream"}, url_resolved=s and stream_url(req, s)))
    return 200, out


# ---- HLS -------------------------------------------------------------------------------------

def segments(s):
    """The station's MP3 segments of SEG_S seconds, made once with ffmpeg."""
    if s["slug"] not in HLS:
        folder = tempfile.mkdtemp(prefix="talsatix-hls-")
        tone = 220 + int(hashlib.sha1(s["slug"].encode()).hexdigest(), 16) % 440
        subprocess.run(["ffmpeg", "-v", "error", "-f", "lavfi", "-i", f"sine=frequency={tone}:duration={6 * SEG_S}:sample_rate=22050",
                        "-ac", "1", "-c:a", "libmp3lame", "-b:a", "48k", "-f", "segment", "-segment_time", str(SEG_S),
                        "-segment_format", "mp3", "-segment_format_options", "write_xing=0:id3v2_version=0",
                        os.path.join(folder, "seg%d.mp3")], check=True)
        HLS[s["slug"]] = [open(os.path.join(folder, f"seg{i}.mp3"), "rb").read() for i in range(6)]
    return HLS[s["slug"]]


def id3(artist, title):
    def synchsafe(n):
        return bytes((n >> (7 * (3 - i))) & 0x7F for i in range(4))
    frames = b""
    for kind, text in ((b"TPE1", artist), (b"TIT2", title)):
        body = b"\x03" + text.encode()
        frames += kind + synchsafe(len(body)) + b"\0\0" + body
    return b"ID3\x04\0\0" + synchsafe(len(frames)) + frames


def hls(req):
    s = by(stations(req), "slug", req.match.group(1))
    name = req.match.group(2)
    if not s or s.get("stream") != "hls":
        return 404, "no such stream"
    kind = {"Content-Type": "application/vnd.apple.mpegurl"}
    if name == "master.m3u8":
        return 200, '#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=48000,CODECS="mp4a.40.34"\naudio.m3u8\n', kind
    now = int((time.time() - STARTED) / SEG_S)
    if name == "audio.m3u8":
        first = max(0, now - 2)
        items = "".join(f"#EXTINF:{SEG_S}.0,\nseg{n}.mp3\n" for n in range(first, now + 1))
        return 200, f"#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:{SEG_S}\n#EXT-X-MEDIA-SEQUENCE:{first}\n{items}", kind
    seg = re.fullmatch(r"seg(\d+)\.mp3", name)
    n = int(seg.group(1)) if seg else now + 1
    if n > now:
        return 404, "no such segment"
    title = title_at(s, STARTED + n * SEG_S)
    artist, _, song = (title or "").partition(" - ")
    return 200, (id3(artist, song) if title else b"") + segments(s)[n % 6], {"Content-Type": "audio/mpeg"}


C = r"/[a-z.-]+/v1/"
ROUTES = [
    ("GET", C + r"home", home),
    ("GET", C + r"search", search),
    ("GET", C + r"browse/(radio|podcasts|audiobooks|genres|locations|countries|networks)(?:/([^/]+))?", browse),
    ("GET", C + r"collections", collections_hub),
    ("GET", C + r"collections/([a-z0-9-]+)", collection),
    ("GET", C + r"books/([a-z0-9-]+)", book),
    ("GET", C + r"artists/([a-z0-9-]+)", artist),
    ("GET", C + r"charts", charts),
    ("GET", C + r"guide", guide),
    ("GET", C + r"stations/([a-z0-9-]+)", station_page),
    ("GET", C + r"nearby", nearby),
    ("GET", C + r"surf", surf),
    ("GET", C + r"waves", waves),
    ("PUT", C + r"waves/current", current_wave),
    ("POST", C + r"signals", signals),
    ("GET", C + r"now", now_info),
    ("GET", C + r"peaks", peaks),
    ("GET", C + r"media/refresh", media_refresh),
    ("GET", C + r"songart", song_art),
    ("GET", C + r"video", video),
    ("GET", C + r"catalog/stations", catalogue),
    ("GET", r"/[a-z.-]+/art/([a-z0-9-]+)\.png", png),
    ("GET", r"/castsite\.example/books/([a-z0-9-]+)/([a-z0-9-]+)\.wav", chapter_audio),
    ("GET", r"/all\.api\.radio-browser\.info/json/stations/search", radio_browser),
    ("GET", r"/stream-origin\.example/hls/([a-z0-9-]+)/([a-z0-9.]+)", hls),
]
