#!/usr/bin/env python3
"""Stand-in for the outside TTS relay, cloud backup and update servers,
for tests and local runs on this machine; not the real services.

Endpoints:
  POST /api/tts     synthesise text with espeak-ng, answer base64 WAV + caption
  POST /api/backup  upload/restore a data string by code (kept in memory)
  GET  /api/version report the update version given on the command line
"""
import argparse
import base64
import json
import os
import subprocess
import tempfile
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

VOICES = {"ko": "ko", "ja": "ja", "zh": "cmn", "en": "en"}
# style -> (speed in words per minute, amplitude)
STYLES = {"gentle": (150, 100), "nagging": (175, 120), "furious": (210, 180)}

backups = {}
backups_lock = threading.Lock()


def synthesise(text, voice, style):
    """Return WAV bytes for text, or raise RuntimeError."""
    speed, amplitude = STYLES.get(style, STYLES["nagging"])
    with tempfile.TemporaryDirectory() as tmp:
        out = os.path.join(tmp, "speech.wav")
        cmd = ["espeak-ng", "-v", voice, "-s", str(speed), "-a", str(amplitude),
               "-w", out, "--", text]
        try:
            result = subprocess.run(cmd, capture_output=True, timeout=30)
        except (OSError, subprocess.TimeoutExpired) as e:
            raise RuntimeError("espeak-ng failed: %s" % e)
        if result.returncode != 0 or not os.path.exists(out):
            err = result.stderr.decode("utf-8", "replace").strip()
            raise RuntimeError("espeak-ng failed: %s" % (err or result.returncode))
        with open(out, "rb") as f:
            return f.read()


class Handler(BaseHTTPRequestHandler):
    def log_message(self, format, *args):
        pass  # keep test output quiet

    def send_json(self, status, body):
        data = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def not_found(self):
        self.send_json(404, {"error": "not found"})

    do_PUT = do_DELETE = do_PATCH = not_found

    def do_GET(self):
        if self.path.split("?")[0] != "/api/version":
            return self.not_found()
        update = self.server.update
        self.send_json(200, {"versionCode": update["code"], "versionName": update["name"],
                             "downloadUrl": update["url"]})

    def do_POST(self):
        route = {"/api/tts": self.tts, "/api/backup": self.backup}.get(self.path.split("?")[0])
        if route is None:
            return self.not_found()
        try:
            length = int(self.headers.get("Content-Length") or 0)
            body = json.loads(self.rfile.read(length).decode("utf-8"))
            if not isinstance(body, dict):
                raise ValueError("body must be a JSON object")
        except ValueError:
            error = {"error": "invalid JSON"}
            return self.send_json(400, error if route == self.tts else {"ok": False, **error})
        route(body)

    def tts(self, body):
        text = body.get("text")
        if not isinstance(text, str) or not text.strip():
            return self.send_json(400, {"error": "text is required"})
        voice = VOICES.get(str(body.get("voiceLang")), "en")
        try:
            wav = synthesise(text, voice, str(body.get("style")))
        except RuntimeError as e:
            return self.send_json(500, {"error": str(e)})
        self.send_json(200, {"audioBase64": base64.b64encode(wav).decode("ascii"),
                             "caption": text if body.get("captionLang") else ""})

    def backup(self, body):
        action, code = body.get("action"), body.get("code")
        if action == "upload":
            data = body.get("data")
            if not isinstance(code, str) or not code or not isinstance(data, str):
                return self.send_json(400, {"ok": False, "error": "code and data are required"})
            with backups_lock:
                backups[code] = data
            self.send_json(200, {"ok": True})
        elif action == "restore":
            with backups_lock:
                data = backups.get(code) if isinstance(code, str) else None
            self.send_json(200, {"ok": False} if data is None else {"ok": True, "data": data})
        else:
            self.send_json(400, {"ok": False, "error": "unknown action"})


def main():
    parser = argparse.ArgumentParser(
        description=__doc__, formatter_class=argparse.RawDescriptionHelpFormatter)
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--port", type=int, default=18731)
    parser.add_argument("--update-version-code", type=int, default=66)
    parser.add_argument("--update-version-name", default="1.0")
    parser.add_argument("--update-url", default=None)
    args = parser.parse_args()

    server = ThreadingHTTPServer((args.host, args.port), Handler)
    server.daemon_threads = True
    server.update = {
        "code": args.update_version_code,
        "name": args.update_version_name,
        "url": args.update_url or "http://127.0.0.1:%d/download/app.apk" % args.port,
    }
    print("stub server listening on http://%s:%d" % (args.host, args.port), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
