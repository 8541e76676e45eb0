#!/usr/bin/env python3
# A stand-in for a BBS (a remote bulletin board reached over telnet or raw TCP), in Python 3 with
# the standard library only; it replaces the real boards BBSterm dials, for tests and trials.
# It listens on 127.0.0.1 only, greets, logs in, offers one-key commands (transfers through
# Debian's lrzsz, ANSI music, SyncTERM APC) and logs everything it receives to stdout.
"""Usage: python3 stubs/bbs.py --telnet-port N --raw-port M --files DIR --uploads DIR

Log lines (stdout, one per event, connection number C):
  listening telnet=N raw=M
  conn C: open telnet|raw
  conn C: telnet WILL|WONT|DO|DONT <option>     negotiation received
  conn C: ttype <type> / conn C: naws <cols>x<rows>
  conn C: recv <bytes>        every data chunk outside transfers, non-printing bytes as \\xHH
  conn C: esc <bytes>         each escape sequence received (ESC [ .. final, ESC O x, ESC _ .. ESC \\)
  conn C: user <name> / conn C: password <text> / conn C: key <k> / conn C: line <text>
  conn C: sent <what>         APC and music commands, e.g. "sent cache store standin.txt md5 <hex>"
  conn C: start <command line> / conn C: <prog>: <its stderr line>
  conn C: exit <prog> <code> in=<bytes from client> out=<bytes to client>
  conn C: upload <name> <size> bytes md5 <hex>
  conn C: discarded <n> bytes after transfer
  conn C: closed
"""
import argparse
import base64
import hashlib
import io
import math
import os
import select
import signal
import socket
import struct
import subprocess
import sys
import threading
import time
import wave

IAC, DONT, DO, WONT, WILL, SB, SE = 255, 254, 253, 252, 251, 250, 240
BINARY, ECHO, SGA, TTYPE, NAWS = 0, 1, 3, 24, 31
NAMES = {BINARY: "BINARY", ECHO: "ECHO", SGA: "SGA", TTYPE: "TTYPE", NAWS: "NAWS"}
VERBS = {WILL: "WILL", WONT: "WONT", DO: "DO", DONT: "DONT"}
MAX_CONNECTIONS = 16

MENU = (
    " d Zmodem download (sz)     y Ymodem download (sb)\r\n"
    " x Xmodem download (sx)     u Zmodem upload (rz)\r\n"
    " b Ymodem upload (rb)       r Xmodem upload (rx)\r\n"
    " m Music ESC[|              n Music ESC[N\r\n"
    " M Music ESC[M              a APC queries and cache\r\n"
    " s APC synth and queue      f APC flush\r\n"
    " w APC WAV blob             q Hang up\r\n"
)
# The payloads of the three music commands.
MUSIC = {"m": b"\x1b[|MFT120O4L8CEG\x0e", "n": b"\x1b[NT150O3L8DF#A\x0e", "M": b"\x1b[MT180O5L16GEC\x0e"}
CACHE_NAME = "standin.txt"
CACHE_DATA = b"Cache file from the BBS stand-in.\r\n"

log_lock = threading.Lock()
children = set()
children_lock = threading.Lock()


def log(msg):
    with log_lock:
        sys.stdout.write(msg + "\n")
        sys.stdout.flush()


def shown(data):
    return "".join(chr(b) if 32 <= b < 127 and b != 92 else "\\x%02x" % b for b in data)


def text_of(data):
    try:
        return data.decode("utf-8")
    except UnicodeDecodeError:
        return data.decode("cp437")


def apc(body):
    return b"\x1b_SyncTERM:" + body + b"\x1b\\"


def small_wav():
    """0.1 s of a 660 Hz sine, 44.1 kHz mono 16-bit, made here."""
    out = io.BytesIO()
    with wave.open(out, "wb") as w:
        w.setnchannels(1)
        w.setsampwidth(2)
        w.setframerate(44100)
        w.writeframes(b"".join(struct.pack("<h", int(8000 * math.sin(2 * math.pi * 660 * k / 44100)))
                               for k in range(4410)))
    return out.getvalue()


class Conn:
    """One client: telnet decoding/encoding (telnet port) or plain bytes (raw port)."""

    def __init__(self, sock, cid, telnet):
        self.sock, self.cid, self.telnet = sock, cid, telnet
        self.wlock = threading.Lock()
        self.us, self.him = set(), set()           # options in force: ours (WILL), the client's
        self.asked_will, self.asked_do = set(), set()
        self.ttype, self.size = None, None
        self.ttype_done, self.naws_done = False, False
        self.state, self.verb, self.sb, self.after_cr = "data", 0, bytearray(), False

    def log(self, msg):
        log("conn %d: %s" % (self.cid, msg))

    def wire(self, data):
        with self.wlock:
            self.sock.sendall(data)

    def send(self, data):
        if self.telnet:
            data = data.replace(b"\xff", b"\xff\xff")
            if BINARY not in self.us:
                data = data.replace(b"\r", b"\r\x00")
        self.wire(data)

    def text(self, s):
        self.send(s.encode("cp437"))

    def recv(self, timeout=None):
        """Data bytes from the client; b'' on timeout, None at end of stream."""
        r, _, _ = select.select([self.sock], [], [], timeout)
        if not r:
            return b""
        try:
            chunk = self.sock.recv(65536)
        except OSError:
            return None
        if not chunk:
            return None
        return self.decode(chunk) if self.telnet else chunk

    # ---- telnet ----

    def negotiate(self):
        self.asked_do |= {TTYPE, NAWS, BINARY}
        self.asked_will |= {ECHO, SGA, BINARY}
        self.wire(bytes([IAC, DO, TTYPE, IAC, DO, NAWS, IAC, WILL, ECHO, IAC, WILL, SGA,
                         IAC, WILL, BINARY, IAC, DO, BINARY]))
        early = bytearray()
        deadline = time.time() + 3
        while not (self.ttype_done and self.naws_done) and time.time() < deadline:
            d = self.recv(0.1)
            if d is None:
                return None
            early += d
        return bytes(early)

    def decode(self, chunk):
        out = bytearray()
        for b in chunk:
            st = self.state
            if st == "data":
                if b == IAC:
                    self.state = "iac"
                elif not (self.after_cr and b == 0 and BINARY not in self.him):
                    out.append(b)
                if b != IAC:
                    self.after_cr = b == 13
            elif st == "iac":
                if b == IAC:
                    out.append(b)
                    self.state = "data"
                elif b == SB:
                    self.sb = bytearray()
                    self.state = "sb"
                elif b in VERBS:
                    self.verb, self.state = b, "opt"
                else:
                    self.state = "data"
            elif st == "opt":
                self.state = "data"
                self.option(self.verb, b)
            elif st == "sb":
                if b == IAC:
                    self.state = "sbiac"
                else:
                    self.sb.append(b)
            elif st == "sbiac":
                if b == IAC:
                    self.sb.append(b)
                    self.state = "sb"
                else:
                    self.state = "data"
                    if b == SE:
                        self.subneg(bytes(self.sb))
        return bytes(out)

    def option(self, verb, o):
        self.log("telnet %s %s" % (VERBS[verb], NAMES.get(o, o)))
        reply = None
        if verb == WILL and o not in self.him:
            if o in self.asked_do or o in (TTYPE, NAWS, BINARY):
                if o not in self.asked_do:
                    reply = DO
                self.asked_do.discard(o)
                self.him.add(o)
                if o == TTYPE:
                    self.wire(bytes([IAC, SB, TTYPE, 1, IAC, SE]))
            else:
                reply = DONT
        elif verb == WONT:
            if o in self.asked_do:
                self.asked_do.discard(o)
            elif o in self.him:
                self.him.discard(o)
                reply = DONT
            self.ttype_done |= o == TTYPE
            self.naws_done |= o == NAWS
        elif verb == DO and o not in self.us:
            if o in self.asked_will or o in (ECHO, SGA, BINARY):
                if o not in self.asked_will:
                    reply = WILL
                self.asked_will.discard(o)
                self.us.add(o)
            else:
                reply = WONT
        elif verb == DONT:
            if o in self.asked_will:
                self.asked_will.discard(o)
            elif o in self.us:
                self.us.discard(o)
                reply = WONT
        if reply is not None:
            self.wire(bytes([IAC, reply, o]))

    def subneg(self, s):
        if len(s) >= 2 and s[0] == TTYPE and s[1] == 0:
            self.ttype = s[2:].decode("ascii", "replace")
            self.ttype_done = True
            self.log("ttype %s" % self.ttype)
        elif len(s) == 5 and s[0] == NAWS:
            self.size = (s[1] << 8 | s[2], s[3] << 8 | s[4])
            self.naws_done = True
            self.log("naws %dx%d" % self.size)


class Input:
    """Splits the client's data into single bytes and whole escape sequences, across reads."""

    def __init__(self, conn):
        self.conn, self.buf, self.seq = conn, bytearray(), None

    def feed(self, data):
        self.buf += data

    def next(self):
        """('key', byte) or ('esc', bytes); None when the client has gone."""
        while True:
            while self.buf:
                b = self.buf.pop(0)
                if self.seq is None:
                    if b != 27:
                        return "key", b
                    self.seq = bytearray([b])
                    continue
                self.seq.append(b)
                s = self.seq
                done = (len(s) == 2 and s[1] not in b"[O_") or \
                       (len(s) >= 3 and s[1] == ord("[") and 0x40 <= b <= 0x7E) or \
                       (len(s) == 3 and s[1] == ord("O")) or \
                       (s[1] == ord("_") and s.endswith(b"\x1b\\") and len(s) > 3)
                if done:
                    self.seq = None
                    self.conn.log("esc %s" % shown(s))
                    return "esc", bytes(s)
            data = self.conn.recv()
            if data is None:
                return None
            if data:
                self.conn.log("recv %s" % shown(data))
                self.buf += data

    def line(self, echo):
        """Reads a line ended by CR (or a lone LF), echoing each byte when echo is set."""
        text, prev = bytearray(), 0
        while True:
            ev = self.next()
            if ev is None:
                return None
            if ev[0] == "esc":
                continue
            b = ev[1]
            if b == 13 or (b == 10 and prev != 13):
                self.conn.send(b"\r\n")
                return text_of(bytes(text))
            prev = b
            if b in (0, 10):
                continue
            text.append(b)
            if echo:
                self.conn.send(bytes([b]))


class Board:
    def __init__(self, args):
        self.files_dir, self.uploads_dir = args.files, args.uploads

    def files(self):
        return sorted(f for f in os.listdir(self.files_dir) if os.path.isfile(os.path.join(self.files_dir, f)))

    def serve(self, conn):
        early = b""
        if conn.telnet:
            early = conn.negotiate()
            if early is None:
                return
            cols, rows = conn.size or (80, 24)
            term = "Terminal: %s %dx%d" % (conn.ttype or "unknown", cols, rows)
        else:
            term = "Terminal: unknown (raw TCP)"
        inp = Input(conn)
        if early:
            conn.log("recv %s" % shown(early))
            inp.feed(early)
        bar = "\u2550" * 38
        conn.text("\x1b[0m\x1b[2J\x1b[H"
                  "\x1b[1;37;44m\u2554" + bar + "\u2557\x1b[0m\r\n"
                  "\x1b[1;37;44m\u2551\x1b[1;33m   BBS stand-in for BBSterm's tests   \x1b[37m\u2551\x1b[0m\r\n"
                  "\x1b[1;37;44m\u255a" + bar + "\u255d\x1b[0m\r\n"
                  "\x1b[32m\u2500\u2500\x1b[0m " + term + " \x1b[32m\u2500\u2500\x1b[0m\r\n\x07"
                  "User name: ")
        name = inp.line(True)
        if name is None:
            return
        conn.log("user %s" % name)
        conn.text("Password: ")
        pw = inp.line(False)
        if pw is None:
            return
        conn.log("password %s" % pw)
        conn.text("\x1b[1;36mWelcome, %s!\x1b[0m\r\n" % name)
        conn.text(MENU + "Command: ")
        at_start = True
        while True:
            ev = inp.next()
            if ev is None:
                return
            if ev[0] == "esc":
                continue
            b = ev[1]
            k = chr(b)
            if at_start and k in "dyxubrmnMasfwq":
                conn.log("key %s" % k)
                if k == "q":
                    conn.text("\r\nGoodbye!\r\n")
                    return
                if k in "dyxubr":
                    conn.send(b"\r\n")
                    if not self.transfer(conn, k):
                        return
                    inp = Input(conn)
                    conn.text(MENU + "Command: ")
                    continue
                self.command(conn, k)
                conn.text("\r\nCommand: ")
                continue
            if b == 13 or b == 10:
                if not at_start:
                    conn.log("line %s" % text_of(bytes(line)))
                    conn.text("\r\nCommand: ")
                at_start = True
                continue
            if b == 0:
                continue
            if at_start:
                line, at_start = bytearray(), False
            line.append(b)
            conn.send(bytes([b]))

    def command(self, conn, k):
        if k in MUSIC:
            conn.send(MUSIC[k])
            conn.log("sent music %s" % shown(MUSIC[k]))
        elif k == "a":
            conn.send(apc(b"Q;libsndfile") + apc(b"Q;libsndfileformat;1;2"))
            conn.log("sent query libsndfile; query libsndfileformat;1;2")
            conn.send(apc(b"C;S;" + CACHE_NAME.encode() + b";" + base64.b64encode(CACHE_DATA)))
            conn.log("sent cache store %s md5 %s" % (CACHE_NAME, hashlib.md5(CACHE_DATA).hexdigest()))
            conn.send(apc(b"C;L;*"))
            conn.log("sent cache list *")
        elif k == "s":
            conn.send(apc(b"A;Synth;S=1;W=SIN;F=440;T=300") + apc(b"A;Queue;C=1;S=1") + apc(b"A;Update;C=1"))
            conn.log("sent synth S=1 W=SIN F=440 T=300; queue C=1 S=1; update C=1")
        elif k == "f":
            conn.send(apc(b"A;Flush;C=1"))
            conn.log("sent flush C=1")
        elif k == "w":
            wav = small_wav()
            conn.send(apc(b"A;LoadBlob;S=2;" + base64.b64encode(wav)) + apc(b"A;Queue;C=2;S=2"))
            conn.log("sent loadblob S=2 wav %d bytes md5 %s; queue C=2 S=2" % (len(wav), hashlib.md5(wav).hexdigest()))

    def transfer(self, conn, k):
        """Hands the connection to lrzsz until it exits; False when the client went away."""
        files = self.files()
        cmd, cwd = {
            "d": (["sz", "-b"] + files, self.files_dir),
            "y": (["sb", "-b"] + files, self.files_dir),
            "x": (["sx", "-b"] + files[:1], self.files_dir),
            "u": (["rz", "-b", "-y"], self.uploads_dir),
            "b": (["rb", "-b", "-y"], self.uploads_dir),
            "r": (["rx", "-b", "-y", "xmodem.bin"], self.uploads_dir),
        }[k]
        before = self.snapshot()
        conn.log("start %s" % " ".join(cmd))
        child = subprocess.Popen(cmd, cwd=cwd, stdin=subprocess.PIPE, stdout=subprocess.PIPE,
                                 stderr=subprocess.PIPE, bufsize=0)
        with children_lock:
            children.add(child)
        counts = {"in": 0, "out": 0}

        def pump_out():
            while True:
                d = os.read(child.stdout.fileno(), 65536)
                if not d:
                    break
                counts["out"] += len(d)
                try:
                    conn.send(d)
                except OSError:
                    break

        def pump_err():
            for raw in iter(child.stderr.readline, b""):
                for part in raw.replace(b"\r", b"\n").split(b"\n"):
                    if part.strip():
                        conn.log("%s: %s" % (cmd[0], part.decode("latin-1").strip()))

        t_out = threading.Thread(target=pump_out, daemon=True)
        t_err = threading.Thread(target=pump_err, daemon=True)
        t_out.start()
        t_err.start()
        alive = True
        while t_out.is_alive():
            d = conn.recv(0.1)
            if d is None:
                alive = False
                child.kill()
                break
            if d:
                counts["in"] += len(d)
                try:
                    child.stdin.write(d)
                except OSError:
                    pass
        t_out.join()
        code = child.wait()
        t_err.join(2)
        with children_lock:
            children.discard(child)
        conn.log("exit %s %d in=%d out=%d" % (cmd[0], code, counts["in"], counts["out"]))
        for name, (size, digest) in sorted(self.snapshot().items()):
            if before.get(name) != (size, digest):
                conn.log("upload %s %d bytes md5 %s" % (name, size, digest))
        if not alive:
            return False
        # What the client still sends for the finished transfer is not menu input.
        dropped = 0
        while True:
            d = conn.recv(0.5)
            if d is None:
                return False
            if not d:
                break
            dropped += len(d)
        if dropped:
            conn.log("discarded %d bytes after transfer" % dropped)
        return True

    def snapshot(self):
        out = {}
        for f in os.listdir(self.uploads_dir):
            p = os.path.join(self.uploads_dir, f)
            if os.path.isfile(p):
                with open(p, "rb") as fh:
                    out[f] = (os.path.getsize(p), hashlib.md5(fh.read()).hexdigest())
        return out


def handle(board, sock, cid, telnet, slots):
    conn = Conn(sock, cid, telnet)
    conn.log("open %s" % ("telnet" if telnet else "raw"))
    try:
        board.serve(conn)
    except OSError as e:
        conn.log("error %s" % e)
    finally:
        try:
            sock.shutdown(socket.SHUT_RDWR)
        except OSError:
            pass
        sock.close()
        conn.log("closed")
        slots.release()


def main():
    ap = argparse.ArgumentParser(description="BBS stand-in")
    ap.add_argument("--telnet-port", type=int, required=True)
    ap.add_argument("--raw-port", type=int, required=True)
    ap.add_argument("--files", required=True)
    ap.add_argument("--uploads", required=True)
    args = ap.parse_args()
    os.makedirs(args.uploads, exist_ok=True)
    board = Board(args)
    listeners = {}
    for port, telnet in ((args.telnet_port, True), (args.raw_port, False)):
        s = socket.socket(socket.AF_INET, socket.SOCK_STREAM)
        s.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
        s.bind(("127.0.0.1", port))
        s.listen(8)
        listeners[s] = telnet
    stop = threading.Event()
    signal.signal(signal.SIGTERM, lambda *_: stop.set())
    signal.signal(signal.SIGINT, lambda *_: stop.set())
    slots = threading.BoundedSemaphore(MAX_CONNECTIONS)
    log("listening telnet=%d raw=%d" % (args.telnet_port, args.raw_port))
    cid = 0
    while not stop.is_set():
        try:
            ready, _, _ = select.select(list(listeners), [], [], 0.2)
        except InterruptedError:
            continue
        for s in ready:
            sock, _ = s.accept()
            sock.setsockopt(socket.IPPROTO_TCP, socket.TCP_NODELAY, 1)
            if not slots.acquire(blocking=False):
                sock.sendall(b"Too many connections.\r\n")
                sock.close()
                continue
            cid += 1
            threading.Thread(target=handle, args=(board, sock, cid, listeners[s], slots), daemon=True).start()
    for s in listeners:
        s.close()
    with children_lock:
        for c in children:
            c.kill()
    log("stopped")


if __name__ == "__main__":
    main()
