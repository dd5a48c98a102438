// Stand-in for the NativeStackBlur library: process() returns a blurred copy of a bitmap, done in
// plain Java as two rounds of horizontal + vertical box blur with running sums (edges clamped).
package com.commit451.nativestackblur;

import android.graphics.Bitmap;

public final class NativeStackBlur {

    private NativeStackBlur() {
    }

    /** Returns a blurred copy of {@code source}; the source bitmap is left as it is. */
    public static Bitmap process(Bitmap source, int radius) {
        Bitmap result = source.copy(Bitmap.Config.ARGB_8888, true);
        if (radius < 1) {
            return result;
        }
        int w = result.getWidth();
        int h = result.getHeight();
        int[] pixels = new int[w * h];
        int[] tmp = new int[w * h];
        result.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int pass = 0; pass < 2; pass++) {
            boxBlur(pixels, tmp, h, w, w, 1, radius); // rows
            boxBlur(tmp, pixels, w, h, 1, w, radius); // columns
        }
        result.setPixels(pixels, 0, w, 0, 0, w, h);
        return result;
    }

    /**
     * Blurs {@code lines} lines of {@code length} pixels each from {@code in} into {@code out}.
     * Line i starts at i * lineStep; consecutive pixels of a line are pixStep apart.
     */
    private static void boxBlur(int[] in, int[] out, int lines, int length, int lineStep,
                                int pixStep, int r) {
        int div = 2 * r + 1;
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            int sa = 0, sr = 0, sg = 0, sb = 0;
            for (int i = -r; i <= r; i++) {
                int p = in[base + clamp(i, length) * pixStep];
                sa += p >>> 24;
                sr += (p >> 16) & 0xff;
                sg += (p >> 8) & 0xff;
                sb += p & 0xff;
            }
            for (int x = 0; x < length; x++) {
                out[base + x * pixStep] =
                        (sa / div) << 24 | (sr / div) << 16 | (sg / div) << 8 | (sb / div);
                int leaving = in[base + clamp(x - r, length) * pixStep];
                int entering = in[base + clamp(x + r + 1, length) * pixStep];
                sa += (entering >>> 24) - (leaving >>> 24);
                sr += ((entering >> 16) & 0xff) - ((leaving >> 16) & 0xff);
                sg += ((entering >> 8) & 0xff) - ((leaving >> 8) & 0xff);
                sb += (entering & 0xff) - (leaving & 0xff);
            }
        }
    }

    private static int clamp(int i, int length) {
        return i < 0 ? 0 : (i >= length ? length - 1 : i);
    }
}
