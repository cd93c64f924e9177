package com.zkteco.android.biometric.module.fingerprintreader;

/**
 * Stand-in for the reader SDK's matcher (see README). A template is the print's coarse light and dark
 * layout: byte 0 a marker, byte 1 the quality (0-100), then the mean grey of each cell of a GRID x GRID
 * grid over the image. Two templates score by the correlation of their cells, 0-100.
 */
public final class ZKFingerService {
    static final int GRID = 16;
    static final int LENGTH = 2 + GRID * GRID;
    private static final byte MARKER = 'Z';

    private ZKFingerService() {}

    /** The template of a width x height image, or null when the image holds no print. */
    static byte[] extract(byte[] image, int width, int height) {
        if (image == null || image.length < width * height) return null;
        double sum = 0, squares = 0;
        double[] cells = new double[GRID * GRID];
        int[] counts = new int[GRID * GRID];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int grey = image[y * width + x] & 0xFF;
                sum += grey;
                squares += (double) grey * grey;
                int cell = (y * GRID / height) * GRID + x * GRID / width;
                cells[cell] += grey;
                counts[cell]++;
            }
        }
        int pixels = width * height;
        double contrast = Math.sqrt(Math.max(0, squares / pixels - (sum / pixels) * (sum / pixels)));
        if (contrast < 1) return null;
        byte[] template = new byte[LENGTH];
        template[0] = MARKER;
        template[1] = (byte) Math.min(100, Math.round(contrast));
        for (int i = 0; i < cells.length; i++) {
            template[2 + i] = (byte) Math.round(cells[i] / counts[i]);
        }
        return template;
    }

    private static boolean isTemplate(byte[] template) {
        return template != null && template.length >= LENGTH && template[0] == MARKER;
    }

    /** 0-100: how surely the two templates are of one finger; 0 for anything that is not a template. */
    public static int verify(byte[] template1, byte[] template2) {
        if (!isTemplate(template1) || !isTemplate(template2)) return 0;
        int n = GRID * GRID;
        double mean1 = 0, mean2 = 0;
        for (int i = 0; i < n; i++) {
            mean1 += template1[2 + i] & 0xFF;
            mean2 += template2[2 + i] & 0xFF;
        }
        mean1 /= n;
        mean2 /= n;
        double cross = 0, var1 = 0, var2 = 0;
        for (int i = 0; i < n; i++) {
            double a = (template1[2 + i] & 0xFF) - mean1;
            double b = (template2[2 + i] & 0xFF) - mean2;
            cross += a * b;
            var1 += a * a;
            var2 += b * b;
        }
        if (var1 == 0 || var2 == 0) return 0;
        return (int) Math.max(0, Math.round(100 * cross / Math.sqrt(var1 * var2)));
    }

    /** Merges three templates of one finger into merged; returns its length, or -1 if one is no template. */
    public static int merge(byte[] template1, byte[] template2, byte[] template3, byte[] merged) {
        if (!isTemplate(template1) || !isTemplate(template2) || !isTemplate(template3) || merged.length < LENGTH) return -1;
        merged[0] = MARKER;
        merged[1] = (byte) Math.min(template1[1], Math.min(template2[1], template3[1]));
        for (int i = 2; i < LENGTH; i++) {
            merged[i] = (byte) Math.round(((template1[i] & 0xFF) + (template2[i] & 0xFF) + (template3[i] & 0xFF)) / 3.0);
        }
        return LENGTH;
    }

    /** 0-100, from the contrast of the print; a faint print scores low. */
    public static int getTemplateQuality(byte[] template) {
        if (!isTemplate(template)) throw new IllegalArgumentException("Not a fingerprint template");
        return template[1];
    }
}
