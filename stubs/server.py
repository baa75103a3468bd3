#!/usr/bin/env python3
# Stand-in for the app's servers, one plain HTTP program (python3 stdlib only). The app reaches
# it through the origin setting (-Doc.origin=http://127.0.0.1:PORT, see shared/sync/Origins.kt):
# a URL https://<host>/<path> arrives here as /<host>/<path>, so each route names its origin host.
#   stubs/server.py [--port N] [--fixture FILE] [--verbose]
# It prints "listening on N" on its first line (port 0 picks a free one). State lives in memory
# while it runs; the starting data is the fixture (stubs/fixture.json).
# Here: the account server api.app.example: browser sign-in (begin, the sign-in page that sends
# the browser back to http://127.0.0.1:<port>/callback, complete), the session check, revoke,
# sync push/pull per account, preferences, song ratings and followed feeds.
# More routes: drop a stubs/routes_<name>.py beside this file with ROUTES = [(method, regex,
# handler), ...]; it is loaded at start. A handler gets a Request and returns
# (status, body[, headers]); body is a dict/list (sent as JSON), str, bytes, or a function that
# writes to the socket file (for streams). Its data goes in its own section of the fixture.
import base64
import hashlib
import importlib.util
import json
import os
import re
import secrets
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit, urlencode

HERE = os.path.dirname(os.path.abspath(__file__))
API = "/api.app.example"
SHOW_PAGE = "https://talsatix.com/podcasts/"   # the site's page of a show, by its slug
FLOW_S = 600
CODE_S = 120
LOCK = threading.RLock()


class State:
    def __init__(self, fixture):
        self.fixture = fixture
        self.accounts = {a["id"]: dict(a) for a in fixture.get("accounts", [])}
        self.flows = {}      # flow id -> begin request + port, code, account
        self.codes = {}      # code -> flow id
        self.tokens = {}     # device token -> account id
        self.log = {}        # account id -> [change with seq and batch]
        self.seq = 0
        self.prefs = {}      # account id -> {key: value}
        self.ratings = {}    # account id -> {song: 1 | -1}


class Request:
    def __init__(self, handler, state, match, body):
        self.method = handler.command
        self.query = {k: v[0] for k, v in parse_qs(urlsplit(handler.path).query).items()}
        self.headers = handler.headers
        self.body = body
        self.match = match
        self.state = state
        self.fixture = state.fixture
        auth = handler.headers.get("Authorization", "")
        self.token = auth[7:] if auth.startswith("Bearer ") else None
        self.account = state.tokens.get(self.token) if self.token else None

    def json(self):
        try:
            return json.loads(self.body or b"{}")
        except ValueError:
            return {}

    def base(self):
        return "http://" + self.headers.get("Host", "127.0.0.1")


def b64(data):
    return base64.urlsafe_b64encode(data).decode().rstrip("=")


def public(account):
    return {k: account.get(k) for k in ("id", "displayName", "username")}


# ---- sign-in -----------------------------------------------------------------------------

def begin(req):
    b = req.json()
    if not isinstance(b.get("port"), int) or not re.fullmatch(r"[A-Za-z0-9_-]{1,64}", str(b.get("state"))):
        return 400, {"error": "invalid_request"}
    flow = secrets.token_urlsafe(16)
    req.state.flows[flow] = dict(b, at=time.time())
    return 200, {"url": f"{req.base()}{API}/signin?flow={flow}"}


def page(req):
    flow = req.state.flows.get(req.query.get("flow"))
    if not flow or time.time() - flow["at"] > FLOW_S:
        return 404, "<p>This sign-in link is not valid any more.</p>"
    q = req.query["flow"]
    choices = [("new", "Create account")] if req.query.get("signup") else []
    choices += [(a["id"], "Sign in as " + a["displayName"]) for a in req.state.accounts.values()]
    links = "".join(f'<li><a class="allow" href="{API}/signin/allow?{urlencode({"flow": q, "account": i})}">{t}</a></li>'
                    for i, t in choices)
    return 200, (f"<!DOCTYPE html><title>Sign in</title><h1>Sign in to TalsaTix on {flow.get('deviceName')}</h1>"
                 f'<ul>{links}</ul><p><a class="deny" href="{API}/signin/deny?flow={q}">Cancel</a></p>')


def answer(req, allow):
    flow = req.state.flows.get(req.query.get("flow"))
    if not flow:
        return 404, "no such sign-in"
    back = {"state": flow["state"]}
    if allow:
        account = req.query.get("account")
        if account == "new":
            account = "acct-" + secrets.token_hex(4)
            req.state.accounts[account] = {"id": account, "username": account, "displayName": "New listener"}
        if account not in req.state.accounts:
            return 404, "no such account"
        code = secrets.token_urlsafe(24)
        flow.update(code=code, account=account, codeAt=time.time())
        req.state.codes[code] = req.query["flow"]
        back = {"code": code, **back}
    else:
        back["error"] = "access_denied"
        del req.state.flows[req.query["flow"]]
    return 302, "", {"Location": f"http://127.0.0.1:{flow['port']}/callback?{urlencode(back)}"}


def complete(req):
    b = req.json()
    flow_id = req.state.codes.pop(b.get("code"), None)
    flow = req.state.flows.pop(flow_id, None)
    if not flow:
        return 400, {"error": "invalid_grant"}
    if time.time() - flow["codeAt"] > CODE_S:
        return 400, {"error": "code_expired"}
    proof = b64(hashlib.sha256(str(b.get("verifier")).encode()).digest())
    if b.get("state") != flow["state"] or proof != flow.get("challenge"):
        return 400, {"error": "invalid_grant"}
    token = secrets.token_urlsafe(32)
    req.state.tokens[token] = flow["account"]
    return 200, {"token": token, "account": public(req.state.accounts[flow["account"]])}


def session(req):
    if not req.account:
        return 401, {"error": "unauthorized"}
    return 200, {"account": public(req.state.accounts[req.account])}


def revoke(req):
    if not req.account:
        return 401, {"error": "unauthorized"}
    del req.state.tokens[req.token]
    return 204, ""


# ---- the account's data ------------------------------------------------------------------

def signed(fn):
    def run(req):
        return fn(req) if req.account else (401, {"error": "unauthorized"})
    return run


@signed
def sync(req):
    b = req.json()
    log = req.state.log.setdefault(req.account, [])
    batch = b.get("batch")
    for c in b.get("changes", []):
        req.state.seq += 1
        log.append({"seq": req.state.seq, "batch": batch, **{k: c.get(k) for k in ("entity", "key", "value", "atMs")}})
    since = int(b.get("since") or 0)
    out = [{k: c[k] for k in ("entity", "key", "value", "atMs")} for c in log if c["seq"] > since and c["batch"] != batch]
    return 200, {"cursor": str(req.state.seq), "changes": out}


@signed
def preferences(req):
    prefs = req.state.prefs.setdefault(req.account, dict(req.fixture.get("preferences", {})))
    if req.method == "PUT":
        prefs.update({k: str(v) for k, v in req.json().items()})
    return 200, {"preferences": prefs}


@signed
def ratings(req):
    mine = req.state.ratings.setdefault(req.account, {})
    if req.method == "PUT":
        for song, value in req.json().items():
            if value in (1, -1):
                mine[song] = value
            else:
                mine.pop(song, None)
    return 200, {"ratings": mine}


@signed
def feeds(req):
    rows, sent = {}, {}
    for c in req.state.log.get(req.account, []):
        if c["entity"] == "library" and c["key"].startswith("SUBSCRIPTION:"):
            rows[c["key"][len("SUBSCRIPTION:"):]] = c["value"]
        elif c["entity"] == "feed":
            sent[c["key"]] = c["value"]
    # A show followed by its feed URL: the app sent that URL as a "feed" record with the show's id.
    by_show = {v.get("podcastId"): url for url, v in sent.items() if v}
    shows = {p["slug"]: p for p in req.fixture.get("podcasts", [])}
    out = [shows.get(r["slug"]) or {"title": r.get("title"), "pageUrl": SHOW_PAGE + r["slug"], "feedUrl": by_show.get(i)}
           for i, r in rows.items() if r and r.get("kind") == "SHOW" and r.get("slug")]
    return 200, {"feeds": [{k: s.get(k) for k in ("title", "pageUrl", "feedUrl")} for s in out]}


ROUTES = [
    ("POST", API + "/v1/auth/desktop/begin", begin),
    ("GET", API + "/signin", page),
    ("GET", API + "/signin/allow", lambda req: answer(req, True)),
    ("GET", API + "/signin/deny", lambda req: answer(req, False)),
    ("POST", API + "/v1/auth/desktop/complete", complete),
    ("GET", API + "/v1/auth/session", session),
    ("POST", API + "/v1/auth/revoke", revoke),
    ("POST", API + "/v1/sync", sync),
    ("GET|PUT", API + "/v1/me/preferences", preferences),
    ("GET|PUT", API + "/v1/me/ratings", ratings),
    ("GET", API + "/v1/me/feeds", feeds),
]


def load_more_routes():
    for name in sorted(os.listdir(HERE)):
        if re.fullmatch(r"routes_\w+\.py", name):
            spec = importlib.util.spec_from_file_location(name[:-3], os.path.join(HERE, name))
            module = importlib.util.module_from_spec(spec)
            spec.loader.exec_module(module)
            ROUTES.extend(module.ROUTES)


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    state = None
    verbose = False

    def route(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        path = urlsplit(self.path).path
        for method, pattern, fn in ROUTES:
            m = re.fullmatch(pattern, path)
            if m and self.command in method.split("|"):
                with LOCK:
                    reply = fn(Request(self, self.state, m, body))
                return self.send(*reply)
        self.send(404, {"error": "not_found"})

    def send(self, status, body, headers=None):
        if callable(body):
            self.send_response(status)
            for k, v in (headers or {}).items():
                self.send_header(k, v)
            self.send_header("Connection", "close")
            self.end_headers()
            self.close_connection = True
            return body(self.wfile)
        kind = "text/html; charset=utf-8"
        if isinstance(body, (dict, list)):
            body, kind = json.dumps(body), "application/json"
        data = body.encode() if isinstance(body, str) else body
        self.send_response(status)
        self.send_header("Content-Type", (headers or {}).get("Content-Type", kind))
        for k, v in (headers or {}).items():
            if k != "Content-Type":
                self.send_header(k, v)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    do_GET = do_POST = do_PUT = route

    def log_message(self, fmt, *args):
        if self.verbose:
            sys.stderr.write("stub: " + (fmt % args) + "\n")


def main(argv):
    port, fixture, verbose = 0, os.path.join(HERE, "fixture.json"), False
    args = iter(argv)
    for a in args:
        if a == "--port":
            port = int(next(args))
        elif a == "--fixture":
            fixture = next(args)
        elif a == "--verbose":
            verbose = True
    with open(fixture, encoding="utf-8") as f:
        Handler.state = State(json.load(f))
    Handler.verbose = verbose
    load_more_routes()
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    server.daemon_threads = True
    print(f"listening on {server.server_address[1]}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main(sys.argv[1:])
