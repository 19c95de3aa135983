/*
 * Turns font bytes into read-only memory-mapped ByteBuffers. Content URIs are mapped straight from
 * their file descriptors, and buildUriBufferMap produces one buffer per distinct URI. Resource
 * fonts are first copied into a new temp file in the cache directory, then mapped, and the file is
 * deleted. Most I/O failures come back as null or false, not as exceptions. Streams and
 * descriptors opened here are closed whether the work succeeds or fails.
 */
package typeface;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.StrictMode;
import android.util.Log;

import provider.FontRequestResult;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Helpers for copying font data to temporary files and memory-mapping it.
 */
public class TypefaceCompatUtil {
    private static final String TAG = "TypefaceCompatUtil";

    /**
     * Accepts null and swallows IOException from close, so finally blocks can call it without
     * extra checks.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // ignore.
            }
        }
    }

    /**
     * Returns a writable temp file.
     */
    public static File createTempFile(Context context) {
        // Without a cache directory no temp file can be made.
        File cacheDir = context.getCacheDir();
        if (cacheDir == null) {
            return null;
        }
        // Process and thread ids keep names from different callers apart: for pid 1234 and tid
        // 1240 the candidates run from .font1234-1240-0 to .font1234-1240-99.
        String prefix = ".font" + Process.myPid() + "-" + Process.myTid() + "-";
        for (int i = 0; i < 100; ++i) {
            File file = new File(cacheDir, prefix + i);
            try {
                // createNewFile returns false when the name already exists, so the loop tries the
                // next suffix; after 100 misses the method gives up with null.
                boolean success = file.createNewFile();
                if (success) {
                    return file;
                }
            } catch (IOException e) {
                continue;
            }
        }
        return null;
    }

    public static ByteBuffer mapUriToBuffer(Context context, CancellationSignal cancellationSignal, Uri uri) {
        ContentResolver resolver = context.getContentResolver();
        try {
            // Null means the provider supplied no file, and the method returns null.
            ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri, "r", cancellationSignal);
            if (pfd == null) {
                if (pfd != null) {
                    pfd.close();
                }
                return null;
            }
            MappedByteBuffer buffer;
            try {
                FileInputStream fis = new FileInputStream(pfd.getFileDescriptor());
                try {
                    FileChannel channel = fis.getChannel();
                    long size = channel.size();
                    // Maps the whole file read-only. A mapping does not depend on its channel, so
                    // it stays usable after fis and pfd are closed below.
                    buffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, size);
                } catch (Throwable th) {
                    // Each nested handler closes its own resource and rethrows, so a failed map
                    // still releases both the stream and the descriptor; an IOException then ends
                    // in the null return.
                    try {
                        fis.close();
                    } catch (Throwable th2) {
                        // ignored, the original failure is rethrown
                    }
                    throw th;
                }
                fis.close();
            } catch (Throwable th) {
                try {
                    pfd.close();
                } catch (Throwable th2) {
                    // ignored, the original failure is rethrown
                }
                throw th;
            }
            pfd.close();
            return buffer;
        } catch (IOException e) {
        }
        return null;
    }

    private static ByteBuffer mapFile(File file) {
        try {
            FileInputStream fis = new FileInputStream(file);
            MappedByteBuffer buffer;
            try {
                FileChannel channel = fis.getChannel();
                long size = channel.size();
                buffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, size);
            } catch (Throwable th) {
                try {
                    fis.close();
                } catch (Throwable th2) {
                    // ignored, the original failure is rethrown
                }
                throw th;
            }
            fis.close();
            return buffer;
        } catch (IOException e) {
        }
        return null;
    }

    public static Map<Uri, ByteBuffer> buildUriBufferMap(
            Context context, FontRequestResult.FontFileInfo[] fonts, CancellationSignal cancellationSignal) {
        final HashMap<Uri, ByteBuffer> out = new HashMap<>();
        for (FontRequestResult.FontFileInfo font : fonts) {
            // Only entries with result code 0 are mapped; the others are left out of the map.
            if (font.getResultCode() != 0) {
                continue;
            }
            Uri uri = font.getUri();
            // Each URI is mapped once even when several entries share it; a failed mapping is
            // stored as null, and later entries with that URI do not retry it.
            if (!out.containsKey(uri)) {
                out.put(uri, mapUriToBuffer(context, cancellationSignal, uri));
            }
        }
        // Callers get a view they cannot modify.
        return Collections.unmodifiableMap(out);
    }

    /**
     * Copies the content of the InputStream into the new File. This may fail due to disk error
     */
    public static boolean copyToFile(File destination, InputStream inputStream) {
        // Disk writes are allowed on this thread for the copy, and the earlier policy is restored
        // in finally on every path.
        StrictMode.ThreadPolicy old = StrictMode.allowThreadDiskWrites();
        FileOutputStream out = null;
        try {
            // Passing false truncates any existing content instead of appending to it.
            out = new FileOutputStream(destination, false);
            byte[] buffer = new byte[1024];
            int readLen;
            // Copies in 1024-byte chunks until read reports end of stream; the input stream stays
            // open for the caller to close.
            while ((readLen = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, readLen);
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Error copying resource contents to temp file: " + e.getMessage());
            return false;
        } finally {
            closeQuietly(out);
            StrictMode.setThreadPolicy(old);
        }
    }

    /**
     * Copies the resource contents into the given file. This may fail due to disk error.
     */
    public static boolean copyToFile(File file, Resources resources, int id) {
        InputStream is = null;
        try {
            is = resources.openRawResource(id);
            return copyToFile(file, is);
        } finally {
            closeQuietly(is);
        }
    }

    /**
     * Create a new Buffer backed by an mmap()'d Buffer initialized with the resource content. The
     * buffer will be immutable.
     */
    public static ByteBuffer mmap(Context context, Resources resources, int id) {
        File tmpFile = null;
        try {
            tmpFile = TypefaceCompatUtil.createTempFile(context);
            // Returns null if no temp file could be made, if the copy failed or if mapping failed;
            // a temp file that was made is deleted on each of these paths.
            if (tmpFile == null) return null;

            if (!copyToFile(tmpFile, resources, id)) return null;

            return mapFile(tmpFile);
        } finally {
            // The mapping stays valid after the temporary file is removed.
            if (tmpFile != null) {
                tmpFile.delete();
            }
        }
    }


}
