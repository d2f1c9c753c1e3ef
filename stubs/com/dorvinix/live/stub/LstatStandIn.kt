package com.dorvinix.live.stub

// Stands in for the device's lstat(2) under Robolectric, whose libcore.io.Linux shadow reports
// every file with device and inode 0. The scene journals (SceneCreationIO.identity) name a
// directory by its device and inode, so this fills both from the host file system. It extends
// DirectorySyncStandIn, since one shadow of libcore.io.Linux serves the whole run
// (src/test/resources/robolectric.properties).

import android.system.StructStat
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Paths
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false, minSdk = 26)
class LstatStandIn : DirectorySyncStandIn() {
    @Implementation
    public override fun lstat(path: String): StructStat {
        val base = super.lstat(path)
        val unix = Files.readAttributes(Paths.get(path), "unix:dev,ino", LinkOption.NOFOLLOW_LINKS)
        return StructStat((unix["dev"] as Number).toLong(), (unix["ino"] as Number).toLong(), base.st_mode, base.st_nlink,
            base.st_uid, base.st_gid, base.st_rdev, base.st_size, base.st_atime, base.st_mtime, base.st_ctime,
            base.st_blksize, base.st_blocks)
    }
}
