/*
 * Builds Typeface objects through the platform Font and FontFamily builders. Each creation path
 * turns its inputs into Font objects, seeds a FontFamily.Builder with the first one and adds the
 * rest. The family is then wrapped in a CustomFallbackBuilder with the requested style. Failures
 * along the way yield null. The stream-based and best-entry hooks of the base class throw here, so
 * callers must not route through them.
 */
package typeface;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.fonts.Font;
import android.graphics.fonts.FontFamily;
import android.graphics.fonts.FontStyle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

import provider.FontRequestResult;
import res.FontProviderResult;

import java.io.IOException;
import java.io.InputStream;

/**
 * API 29 specific methods.
 */
public class TypefaceCompatApi29Impl extends TypefaceCompatBase {

    @Override
    public Typeface createFromFontInfo(Context context, FontProviderResult.FontFamilyEntries family, Resources resources,
                                       int style) {
        try {
            FontFamily.Builder fontFamilybuilder = null;

            // An entry whose font data cannot be read throws IOException and is skipped, so the
            // family holds only the fonts that loaded.
            for (FontProviderResult.FontFileEntry fontFile : family.getEntries()) {
                try {
                    Font font = new Font.Builder(resources, fontFile.getResourceId())
                            .setWeight(fontFile.getWeight())
                            .setSlant(fontFile.isItalic() ? FontStyle.FONT_SLANT_ITALIC : FontStyle.FONT_SLANT_UPRIGHT)
                            .setTtcIndex(fontFile.getTtcIndex())
                            .setFontVariationSettings(fontFile.getVariationSettings())
                            .build();

                    // FontFamily.Builder needs a first font in its constructor, so it is created
                    // by the first font that loads.
                    if (fontFamilybuilder == null) {
                        fontFamilybuilder = new FontFamily.Builder(font);
                    } else {
                        fontFamilybuilder.addFont(font);
                    }
                } catch (IOException e) {
                    continue;
                }
            }
            // No entry loaded, so there is no family to build.
            if (fontFamilybuilder == null) {
                return null;
            }

            // The style bits map independently: BOLD|ITALIC (3) gives weight 700 with italic
            // slant, and 0 gives weight 400 upright; if the family lacks that exact style, the
            // platform picks its closest font.
            FontStyle fontStyle = new FontStyle(
                    ((style & Typeface.BOLD) != 0) ? FontStyle.FONT_WEIGHT_BOLD : FontStyle.FONT_WEIGHT_NORMAL,
                    ((style & Typeface.ITALIC) != 0) ? FontStyle.FONT_SLANT_ITALIC : FontStyle.FONT_SLANT_UPRIGHT);
            return new Typeface.CustomFallbackBuilder(fontFamilybuilder.build())
                    .setStyle(fontStyle)
                    .build();
        } catch (Exception e) {
            // Unchecked failures from the builders also end here, giving null instead of an
            // exception.
            return null;
        }
    }

    @Override
    public Typeface createFromFontFileEntries(Context context, CancellationSignal cancellationSignal,
                                              FontRequestResult.FontFileInfo[] fonts, int style) {
        // Each font arrives as a content URI and is opened read-only through this resolver; the
        // cancellation signal can abort an open.
        ContentResolver resolver = context.getContentResolver();
        try {
            FontFamily.Builder fontFamilybuilder = null;
            for (FontRequestResult.FontFileInfo fileInfo : fonts) {
                try {
                    ParcelFileDescriptor pfd =
                            resolver.openFileDescriptor(fileInfo.getUri(), "r", cancellationSignal);
                    // A provider may hand back no descriptor; that file is skipped.
                    if (pfd == null) {
                        if (pfd != null) {
                            pfd.close();
                        }
                        continue;
                    }
                    try {
                        Font font = new Font.Builder(pfd)
                                .setWeight(fileInfo.getWeight())
                                .setSlant(fileInfo.isItalic() ? FontStyle.FONT_SLANT_ITALIC
                                        : FontStyle.FONT_SLANT_UPRIGHT)
                                .setTtcIndex(fileInfo.getTtcIndex())
                                .build();

                        if (fontFamilybuilder == null) {
                            fontFamilybuilder = new FontFamily.Builder(font);
                        } else {
                            fontFamilybuilder.addFont(font);
                        }
                    } catch (Throwable th) {
                        // A failure while building closes the descriptor before rethrowing. An
                        // IOException is then caught below and the file is skipped, while other
                        // errors reach the outer catch and give null.
                        try {
                            pfd.close();
                        } catch (Throwable th2) {
                            // ignored, the original failure is rethrown
                        }
                        throw th;
                    }
                    // The descriptor is closed once its Font has been built.
                    pfd.close();
                } catch (IOException e) {
                    continue;
                }
            }
            if (fontFamilybuilder == null) {
                return null;
            }

            FontStyle fontStyle = new FontStyle(
                    ((style & Typeface.BOLD) != 0) ? FontStyle.FONT_WEIGHT_BOLD : FontStyle.FONT_WEIGHT_NORMAL,
                    ((style & Typeface.ITALIC) != 0) ? FontStyle.FONT_SLANT_ITALIC : FontStyle.FONT_SLANT_UPRIGHT);
            return new Typeface.CustomFallbackBuilder(fontFamilybuilder.build())
                    .setStyle(fontStyle)
                    .build();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected Typeface createFromInputStream(Context context, InputStream is) {
        // Stream-based creation is not supported on this path; reaching it throws.
        throw new RuntimeException("Do not use this function in API 29 or later.");
    }

    @Override
    public Typeface createFromResourceFile(Context context, Resources resources, int id,
                                           String path, int style) {
        try {
            // Loads the font by resource id alone: path and the requested style are ignored, and
            // the typeface takes the style read from the font itself.
            Font font = new Font.Builder(resources, id).build();
            FontFamily family = new FontFamily.Builder(font).build();
            return new Typeface.CustomFallbackBuilder(family)
                    .setStyle(font.getStyle())
                    .build();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected FontRequestResult.FontFileInfo findBestEntry(FontRequestResult.FontFileInfo[] fonts, int style) {
        // Best-entry selection is not supported here; matching happens through the fallback
        // builder's style instead.
        throw new RuntimeException("Do not use this function in API 29 or later.");
    }
}
