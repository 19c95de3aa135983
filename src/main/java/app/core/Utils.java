/*
 * Static helpers to copy or delete file trees, mark a directory with .nomedia, log under the "PV"
 * tag, list built-in icon drawables, and fit any drawable into a square icon box of 35 dp.
 * copyPath walks a tree through copyRecursive, which hands each plain file to copyFile.
 * fitDrawableToIcon shares one static Canvas, Rect and cached icon size across calls and holds the
 * scratchCanvas lock for its whole body, so concurrent callers take turns.
 */
package app.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.util.Log;

import com.gs.saveitplus.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class Utils {
    public static void logDebug(String message) {
        Log.d("PV", message);
    }

    /**
     * Entries are read by array position, not by the number in the resource name: index 9 is
     * icon_81 and index 11 is icon_90.
     */
    public static final int[] iconResIds = {R.drawable.icon_0, R.drawable.icon_10, R.drawable.icon_20, R.drawable.icon_30, R.drawable.icon_40, R.drawable.icon_50,
            R.drawable.icon_60, R.drawable.icon_70, R.drawable.icon_80, R.drawable.icon_81, R.drawable.icon_82, R.drawable.icon_90,
            R.drawable.icon_100, R.drawable.icon_110, R.drawable.icon_120, R.drawable.icon_130, R.drawable.icon_140, R.drawable.icon_150,
            R.drawable.icon_160, R.drawable.icon_170, R.drawable.icon_180, R.drawable.icon_190, R.drawable.icon_200, R.drawable.icon_210,
            R.drawable.icon_220, R.drawable.icon_230, R.drawable.icon_240, R.drawable.icon_250, R.drawable.icon_260, R.drawable.icon_270,
            R.drawable.icon_280, R.drawable.icon_290, R.drawable.icon_300, R.drawable.icon_310, R.drawable.icon_320, R.drawable.icon_330,
            R.drawable.icon_340, R.drawable.icon_350, R.drawable.icon_360, R.drawable.icon_370, R.drawable.icon_380, R.drawable.icon_390,
            R.drawable.icon_400, R.drawable.icon_410, R.drawable.icon_420, R.drawable.icon_421, R.drawable.icon_422, R.drawable.icon_439,
            R.drawable.icon_440, R.drawable.icon_450, R.drawable.icon_460, R.drawable.icon_470, R.drawable.icon_480, R.drawable.icon_490,
            R.drawable.icon_500, R.drawable.icon_510, R.drawable.icon_520, R.drawable.icon_530};

    /**
     * Directories are created in target when absent, and mkdir makes one level only, so target's
     * parent must already exist; each child is copied under the same name and plain files
     * overwrite what is there.
     */
    public static void copyRecursive(File src, File target) throws IOException {
        if(src.isDirectory()) {
            if(target.exists() == false) target.mkdir();
            String files[] = src.list();
            int len = files.length;
            for(int i = 0; i < len; i++) {
                copyRecursive(new File(src, files[i]), new File(target, files[i]));
            }
        } else {
            copyFile(src.getAbsolutePath(), target.getAbsolutePath());
        }
    }

    public static void copyPath(String source, String dest) throws IOException {
        copyRecursive(new File(source), new File(dest));
    }

    public static void copyFile(String sourcePath, String destPath) throws IOException {
        // Copies in 512-byte chunks; the destination is opened with append false, so old content
        // is replaced, and try-with-resources closes both streams even when a read or write
        // throws.
        byte[] buffer = new byte[512];
        try (FileInputStream source = new FileInputStream(sourcePath);
             FileOutputStream dest = new FileOutputStream(destPath, false)) {
            int len;
            while((len = source.read(buffer, 0, buffer.length)) > 0) {
                dest.write(buffer, 0, len);
            }
        }
    }

    private static final Canvas scratchCanvas = new Canvas();
    private static int iconWidth = -1;
    private static int iconHeight = -1;
    private static final Rect scratchRect = new Rect();
    /**
     * Returns a drawable that fits the icon box: larger sources are drawn shrunk into a new
     * box-sized bitmap, sources smaller on both sides are centered on a transparent one, and a
     * source that matches the box on at least one side without exceeding it, e.g. 35x20 px with a
     * 35 px box, comes back unchanged.
     */
    public static Drawable fitDrawableToIcon(Drawable originalIcon, Context context) {
        int outerWidth = 0;
        int outerHeight = 0;
        synchronized (scratchCanvas) {
            if(Utils.iconWidth == -1) {
                // Computed once from the first caller's density and then reused for every call: 35
                // dp rounded to the nearest pixel, e.g. density 1.5 gives 52.5 + 0.5 = 53 px.
                Utils.iconWidth = Utils.iconHeight =
                    (int) (35 * context.getResources().getDisplayMetrics().density + 0.5f);
            }
            outerWidth = Utils.iconWidth;
            outerHeight = Utils.iconHeight;
            if (originalIcon instanceof PaintDrawable) {
                PaintDrawable painter = (PaintDrawable) originalIcon;
                painter.setIntrinsicWidth(outerWidth);
                painter.setIntrinsicHeight(outerHeight);
            }
            else if (originalIcon instanceof BitmapDrawable) {
                // Ensure the bitmap has a density.
                BitmapDrawable bitmapDrawable = (BitmapDrawable) originalIcon;
                Bitmap bitmap = bitmapDrawable.getBitmap();
                if (bitmap.getDensity() == Bitmap.DENSITY_NONE) {
                    bitmapDrawable.setTargetDensity(context.getResources().getDisplayMetrics());
                }
            }
            int sourceWidth = originalIcon.getIntrinsicWidth();
            int sourceHeight = originalIcon.getIntrinsicHeight();

            if (sourceWidth > 0 && sourceHeight > 0) {
                // Scale the icon proportionally to the icon dimensions
                final float ratio = (float) sourceWidth / sourceHeight;
                // Worked example with a 70 px box: a 100x50 source has ratio 2.0, so it becomes
                // 70x35 and is later drawn at y = (70 - 35) / 2 = 17; a 100x100 source becomes
                // 70x70.
                if (sourceWidth > outerWidth || sourceHeight > outerHeight) {
                    if (sourceWidth > sourceHeight) {
                        sourceWidth = outerWidth;
                        sourceHeight = (int) (sourceWidth / ratio);
                    } else if (sourceHeight > sourceWidth) {
                        sourceHeight = outerHeight;
                        sourceWidth = (int) (sourceHeight * ratio);
                    } else {
                        sourceWidth = sourceHeight = outerWidth;
                    }
                } else if(sourceWidth < outerWidth && sourceHeight < outerHeight) {
                    // Always ARGB_8888 so the margin around the centered icon stays transparent;
                    // e.g. a 20x20 source in a 70 px box is drawn from (25,25) to (45,45).
                    Bitmap.Config c = Bitmap.Config.ARGB_8888;
                    final Bitmap bitmap = Bitmap.createBitmap(outerWidth, outerHeight, c);
                    final Canvas canvas = scratchCanvas;
                    canvas.setBitmap(bitmap);
                    final Rect oldBounds = scratchRect;
                    // The bounds are saved in the shared scratch Rect and restored after drawing,
                    // so the caller's drawable keeps its own bounds; reusing these scratch objects
                    // depends on the scratchCanvas lock held by the method.
                    oldBounds.set(originalIcon.getBounds());

                    int x = (outerWidth - sourceWidth) / 2;
                    int y = (outerHeight - sourceHeight) / 2;
                    originalIcon.setBounds(x, y, x + sourceWidth, y + sourceHeight);
                    originalIcon.draw(canvas);
                    originalIcon.setBounds(oldBounds);

                    originalIcon = new BitmapWrapperDrawable(bitmap);

                    return originalIcon;
                } else {
                    return originalIcon;
                }

                // Sources that report OPAQUE get RGB_565, which has no alpha channel; any other
                // opacity keeps ARGB_8888 so transparent pixels survive the scaling.
                final Bitmap.Config c = (originalIcon.getOpacity() != PixelFormat.OPAQUE) ?
                        Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
                final Bitmap bitmap = Bitmap.createBitmap(outerWidth, outerHeight, c);
                final Canvas canvas = scratchCanvas;
                canvas.setBitmap(bitmap);
                final Rect oldBounds = scratchRect;
                oldBounds.set(originalIcon.getBounds());

                int x = (outerWidth - sourceWidth) / 2;
                int y = (outerHeight - sourceHeight) / 2;
                originalIcon.setBounds(x, y, x + sourceWidth, y + sourceHeight);
                originalIcon.draw(canvas);
                originalIcon.setBounds(oldBounds);

                originalIcon = new BitmapWrapperDrawable(bitmap);
            }
            // Reached when the source reports an unknown size, width or height of zero or less,
            // after only the PaintDrawable resizing, or with the new wrapper after the oversize
            // branch.
            return originalIcon;
        }
    }

    public static void createNoMediaFile(String directory) throws IOException {
        // An empty ".nomedia" file tells the Android media scanner to skip the directory; an
        // existing marker is left as it is.
        File noMediaFile = new File(directory + "/.nomedia");
        if(noMediaFile.exists() == false) {
            noMediaFile.createNewFile();
        }
    }

    /**
     * Walks the tree depth-first and calls delete on each plain file; directory entries themselves
     * are only traversed.
     */
    public static void deleteRecursive(String path) {
        File file = new File(path);
        if(file.isDirectory()) {
            String[] files = file.list();
            for (String s : files) {
                deleteRecursive(path + "/" + s);
            }
        } else {
            file.delete();
        }
    }
}
