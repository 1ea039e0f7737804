// Stand-in for the face API server, which can't be had; used by runs and tests.
// Decodes an image and derives the pixel measures behind score, beautyScore and qualityCode.
package stubs.faceapi;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

/**
 * Grey-level statistics of one decoded JPEG or PNG image.
 */
final class FaceImage {
    static final int THUMB = 32;       // side of the thumbnail compared by similarity()
    static final int GRID = 64;        // side of the grid behind mean, std and gradient

    final double[] thumb;   // THUMB x THUMB grey values, 0..255
    final double mean;      // mean grey on the grid
    final double std;       // grey standard deviation on the grid
    final double gradient;  // root mean square difference of neighbouring grid cells

    private FaceImage(double[] thumb, double mean, double std, double gradient) {
        this.thumb = thumb;
        this.mean = mean;
        this.std = std;
        this.gradient = gradient;
    }

    /** Decodes image file bytes; null when they hold no readable image. */
    static FaceImage decode(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        BufferedImage img;
        try {
            img = ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (Exception e) {
            return null;
        }
        if (img == null || img.getWidth() < 1 || img.getHeight() < 1) {
            return null;
        }
        int w = img.getWidth(), h = img.getHeight();
        int[] rgb = img.getRGB(0, 0, w, h, null, 0, w);
        double[] grey = new double[rgb.length];
        for (int i = 0; i < rgb.length; i++) {
            int p = rgb[i];
            double a = (p >>> 24) / 255.0;  // transparent pixels count as white
            double y = 0.299 * ((p >> 16) & 255) + 0.587 * ((p >> 8) & 255) + 0.114 * (p & 255);
            grey[i] = y * a + 255 * (1 - a);
        }
        double[] g = resample(grey, w, h, GRID, GRID);
        double sum = 0, dev = 0, grad = 0;
        for (double v : g) {
            sum += v;
        }
        double mean = sum / g.length;
        for (int y = 0; y < GRID; y++) {
            for (int x = 0; x < GRID; x++) {
                double v = g[y * GRID + x];
                dev += sq(v - mean);
                if (x + 1 < GRID) {
                    grad += sq(g[y * GRID + x + 1] - v);
                }
                if (y + 1 < GRID) {
                    grad += sq(g[(y + 1) * GRID + x] - v);
                }
            }
        }
        double std = Math.sqrt(dev / g.length);
        double gradient = Math.sqrt(grad / (2.0 * GRID * (GRID - 1)));
        return new FaceImage(resample(grey, w, h, THUMB, THUMB), mean, std, gradient);
    }

    private static double sq(double d) {
        return d * d;
    }

    /** Box-averages a w x h grey image onto a tw x th grid. */
    private static double[] resample(double[] src, int w, int h, int tw, int th) {
        double[] out = new double[tw * th];
        for (int ty = 0; ty < th; ty++) {
            int y0 = (int) ((long) ty * h / th), y1 = Math.max(y0 + 1, (int) ((long) (ty + 1) * h / th));
            for (int tx = 0; tx < tw; tx++) {
                int x0 = (int) ((long) tx * w / tw), x1 = Math.max(x0 + 1, (int) ((long) (tx + 1) * w / tw));
                double s = 0;
                for (int y = y0; y < y1; y++) {
                    for (int x = x0; x < x1; x++) {
                        s += src[y * w + x];
                    }
                }
                out[ty * tw + tx] = s / ((y1 - y0) * (x1 - x0));
            }
        }
        return out;
    }

    /**
     * Similarity 0..100 of two thumbnails: the correlation (mapped from -1..1 to 0..1) times
     * how close the grey levels are (1 - mean absolute difference / 255). Identical images give 100.
     */
    static double similarity(FaceImage a, FaceImage b) {
        int n = a.thumb.length;
        double ma = 0, mb = 0;
        for (int i = 0; i < n; i++) {
            ma += a.thumb[i];
            mb += b.thumb[i];
        }
        ma /= n;
        mb /= n;
        double ab = 0, aa = 0, bb = 0, diff = 0;
        for (int i = 0; i < n; i++) {
            double da = a.thumb[i] - ma, db = b.thumb[i] - mb;
            ab += da * db;
            aa += da * da;
            bb += db * db;
            diff += Math.abs(a.thumb[i] - b.thumb[i]);
        }
        boolean flatA = aa / n < 1e-6, flatB = bb / n < 1e-6;
        double r = flatA && flatB ? 1 : flatA || flatB ? 0 : ab / Math.sqrt(aa * bb);
        double s = 100 * (r + 1) / 2 * (1 - diff / n / 255);
        return Math.round(Math.max(0, Math.min(100, s)) * 100) / 100.0;
    }

    /** 0..100: half from contrast (std, full at 64), half from how near the mean is to mid-grey. */
    float beauty() {
        double contrast = Math.min(1, std / 64);
        double light = Math.max(0, 1 - Math.abs(mean - 128) / 128);
        return (float) (Math.round(1000 * (0.5 * contrast + 0.5 * light)) / 10.0);
    }

    /** 50 no face (flat), 56 too dark, 57 too bright, 55 blurred (little edge energy), else 0. */
    int quality() {
        return std < 6 ? 50 : mean < 50 ? 56 : mean > 210 ? 57 : gradient < 5 ? 55 : 0;
    }
}
