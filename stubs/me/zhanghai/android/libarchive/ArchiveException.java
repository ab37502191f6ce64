/*
 * Stand-in for the Android-only libarchive binding (me.zhanghai.android.libarchive), whose native
 * code cannot load on this host. The error its calls throw: an IOException, so callers catching
 * IOException see junrar's and commons-compress's failures the way they would see libarchive's.
 */
package me.zhanghai.android.libarchive;

import java.io.IOException;

public class ArchiveException extends IOException {

    ArchiveException(String message) {
        super(message);
    }

    ArchiveException(String message, Throwable cause) {
        super(message, cause);
    }
}
