# Stand-in for the Whisper model host (huggingface.co), a route file that stubs/server.py loads.
# It serves a small Whisper-shaped model at /huggingface.co/onnx-community/whisper-base/resolve/
# <revision>/<path>, honouring "Range: bytes=N-". No weights ship: the files are made on the first
# request by src/test/resources/transcribe/make_whisper_model.py (Debian's python3-onnx) in a
# temporary folder. They are not the files that transcribe/model/WhisperBase.kt pins, so the app
# downloads them and then refuses them at verification.
import os
import re
import subprocess
import tempfile

SCRIPT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "test", "resources",
                      "transcribe", "make_whisper_model.py")
MADE = []


def model_file(req):
    if not MADE:
        folder = tempfile.mkdtemp(prefix="talsatix-model-")
        subprocess.run(["/usr/bin/python3", SCRIPT, folder], check=True)
        MADE.append(folder)
    path = os.path.normpath(req.match.group(1))
    full = os.path.join(MADE[0], path)
    if path.startswith("..") or not os.path.isfile(full):
        return 404, {"error": "not_found"}
    with open(full, "rb") as f:
        data = f.read()
    kind = {"Content-Type": "application/octet-stream"}
    asked = re.fullmatch(r"bytes=(\d+)-", req.headers.get("Range", ""))
    if not asked:
        return 200, data, kind
    start = int(asked.group(1))
    if start >= len(data):
        return 416, b"", {"Content-Range": f"bytes */{len(data)}"}
    return 206, data[start:], dict(kind, **{"Content-Range": f"bytes {start}-{len(data) - 1}/{len(data)}"})


ROUTES = [("GET", r"/huggingface\.co/onnx-community/whisper-base/resolve/[0-9a-f]{40}/(.+)", model_file)]
