#!/usr/bin/python3
"""Stand-in for the dralenix kernel module's proc directory, served over FUSE so that a write
changes what the next read gives, as the kernel's proc files do.

Usage: dralenix.py MOUNT_DIR UNLOCKED(0|1). Returns once the mount is live; fusermount -u unloads it.
status reads "enabled = 0|1" and "unlocked = 0|1"; writing "enable" / "disable" sets enabled.
g_<gesture> reads "key = value" lines; writing lines "key value" sets the keys it has."""
import errno
import stat
import sys

from fusepy import FUSE, FuseOSError, Operations

SLIDE = ["f_start[0].x", "f_start[0].y", "f_stop[0].x", "f_stop[0].y", "threshold.x", "threshold.y", "timeout_ms"]
GESTURES = {
    "doubletap2wake": ("Tap the screen twice to wake the device", ["timeout_ms", "threshold.x", "threshold.y"]),
    "slide2wake": ("Slide across the screen to wake the device", SLIDE),
    "slide2lock": ("Slide across the screen to lock the device", SLIDE),
    "slide2media_next": ("Slide across the screen to play the next track", SLIDE + ["screen_on"]),
    "touch2wake": ("Touch the screen to wake the device", ["timeout_ms"]),
}
DEFAULTS = {"f_start[0].x": "0", "f_start[0].y": "1800", "f_stop[0].x": "1000", "f_stop[0].y": "1800",
            "threshold.x": "50", "threshold.y": "50", "timeout_ms": "500", "screen_on": "0"}


class Module(Operations):
    def __init__(self, unlocked):
        self.files = {"status": {"enabled": "0", "unlocked": unlocked}}
        for name, (desc, keys) in GESTURES.items():
            values = {"name": name, "desc": desc, "enabled": "0"}
            values.update((key, DEFAULTS[key]) for key in keys)
            self.files["g_" + name] = values

    def values(self, path):
        if path[1:] not in self.files:
            raise FuseOSError(errno.ENOENT)
        return self.files[path[1:]]

    def text(self, path):
        return "".join("%s = %s\n" % item for item in self.values(path).items()).encode()

    def getattr(self, path, fh=None):
        if path == "/":
            return {"st_mode": stat.S_IFDIR | 0o755, "st_nlink": 2}
        return {"st_mode": stat.S_IFREG | 0o644, "st_nlink": 1, "st_size": len(self.text(path))}

    def readdir(self, path, fh):
        return [".", ".."] + list(self.files)

    def open(self, path, flags):
        self.values(path)
        return 0

    def read(self, path, size, offset, fh):
        return self.text(path)[offset:offset + size]

    def truncate(self, path, length, fh=None):
        self.values(path)

    def write(self, path, data, offset, fh):
        values = self.values(path)
        for line in data.decode().splitlines():
            words = line.split(None, 1)
            if path == "/status" and words in (["enable"], ["disable"]):
                values["enabled"] = "1" if words[0] == "enable" else "0"
            elif path != "/status" and len(words) == 2 and words[0] in values:
                values[words[0]] = words[1].strip()
        return len(data)


if __name__ == "__main__":
    FUSE(Module(sys.argv[2]), sys.argv[1], foreground=False, direct_io=True, nothreads=True)
