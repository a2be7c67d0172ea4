package net.alhazmy13.imagefilter;

import android.graphics.Bitmap;

/**
 * Stand-in for the net.alhazmy13 ImageFilter library, which is not served here. Same call
 * (applyFilter(bitmap, filter, options...)) and filter names; each filter is a short pixel
 * transform of its own, returning a new bitmap and keeping every pixel's alpha.
 */
public class ImageFilter {

    public enum Filter {
        GRAY, RELIEF, AVERAGE_BLUR, OIL, NEON, PIXELATE, TV, INVERT, BLOCK, OLD, SHARPEN, LIGHT, LOMO, HDR,
        GAUSSIAN_BLUR, SOFT_GLOW, SKETCH, MOTION_BLUR, GOTHAM
    }

    private interface PixelOp {
        /** The new colour of pixel i, whose red, green and blue are given. */
        int apply(int i, int r, int g, int b);
    }

    /**
     * Options by filter: AVERAGE_BLUR mask size, OIL range, NEON red, green, blue, PIXELATE block
     * size, LIGHT centre x, centre y, radius, LOMO radius, GAUSSIAN_BLUR and SOFT_GLOW sigma,
     * MOTION_BLUR x and y speed.
     */
    public static Bitmap applyFilter(Bitmap bitmap, Filter filter, Object... options) {
        final int w = bitmap.getWidth();
        final int h = bitmap.getHeight();
        final int[] src = new int[w * h];
        bitmap.getPixels(src, 0, w, 0, 0, w, h);
        int[] out;
        switch (filter) {
            case GRAY:
                out = map(src, (i, r, g, b) -> rgb(gray(r, g, b), gray(r, g, b), gray(r, g, b)));
                break;
            case INVERT:
                out = map(src, (i, r, g, b) -> rgb(255 - r, 255 - g, 255 - b));
                break;
            case BLOCK:
                out = map(src, (i, r, g, b) -> gray(r, g, b) > 127 ? 0xFFFFFF : 0);
                break;
            case OLD:
                out = map(src, (i, r, g, b) -> rgb((int) (.393 * r + .769 * g + .189 * b),
                        (int) (.349 * r + .686 * g + .168 * b), (int) (.272 * r + .534 * g + .131 * b)));
                break;
            case GOTHAM:
                out = map(src, (i, r, g, b) -> {
                    int c = (gray(r, g, b) - 128) * 13 / 10 + 128;
                    return rgb(c * 9 / 10, c * 95 / 100, c * 11 / 10 + 15);
                });
                break;
            case TV:
                out = map(src, (i, r, g, b) -> (i / w) % 3 == 0 ? rgb(r * 2 / 5, g * 2 / 5, b * 2 / 5) : rgb(r, g, b));
                break;
            case RELIEF:
                out = map(src, (i, r, g, b) -> {
                    int p = src[Math.max(0, i / w - 1) * w + Math.max(0, i % w - 1)];
                    return rgb(r - red(p) + 128, g - green(p) + 128, b - blue(p) + 128);
                });
                break;
            case SHARPEN:
                out = convolve3(src, w, h, new int[]{0, -1, 0, -1, 5, -1, 0, -1, 0});
                break;
            case AVERAGE_BLUR:
                out = blur(src, w, h, box(intOption(options, 0, 3) / 2));
                break;
            case GAUSSIAN_BLUR:
                out = blur(src, w, h, gaussian(doubleOption(options, 0, 1)));
                break;
            case SOFT_GLOW: {
                final int[] glow = blur(src, w, h, gaussian(doubleOption(options, 0, 0.6)));
                out = map(src, (i, r, g, b) -> rgb(screen(r, red(glow[i])), screen(g, green(glow[i])),
                        screen(b, blue(glow[i]))));
                break;
            }
            case HDR: {
                final int[] soft = blur(src, w, h, box(4));
                out = map(src, (i, r, g, b) -> rgb(2 * r - red(soft[i]), 2 * g - green(soft[i]), 2 * b - blue(soft[i])));
                break;
            }
            case SKETCH: {
                int[] inverse = map(src, (i, r, g, b) -> rgb(255 - gray(r, g, b), 0, 0));
                final int[] smudge = blur(inverse, w, h, box(3));
                out = map(src, (i, r, g, b) -> {
                    int base = gray(r, g, b);
                    int top = red(smudge[i]);
                    int c = top >= 255 ? 255 : Math.min(255, base * 255 / (255 - top));
                    return rgb(c, c, c);
                });
                break;
            }
            case NEON: {
                final int nr = intOption(options, 0, 255);
                final int ng = intOption(options, 1, 255);
                final int nb = intOption(options, 2, 255);
                out = map(src, (i, r, g, b) -> {
                    int x = i % w;
                    int y = i / w;
                    int right = src[y * w + Math.min(w - 1, x + 1)];
                    int below = src[Math.min(h - 1, y + 1) * w + x];
                    int c = gray(r, g, b);
                    int edge = Math.min(255, 2 * (Math.abs(c - gray(red(right), green(right), blue(right)))
                            + Math.abs(c - gray(red(below), green(below), blue(below)))));
                    return rgb(nr * edge / 255, ng * edge / 255, nb * edge / 255);
                });
                break;
            }
            case PIXELATE: {
                final int size = Math.max(1, intOption(options, 0, 9));
                out = map(src, (i, r, g, b) -> {
                    int x = Math.min(w - 1, (i % w) / size * size + size / 2);
                    int y = Math.min(h - 1, (i / w) / size * size + size / 2);
                    return src[y * w + x] & 0xFFFFFF;
                });
                break;
            }
            case LIGHT: {
                final int cx = intOption(options, 0, w / 2);
                final int cy = intOption(options, 1, h / 2);
                final int radius = Math.max(1, intOption(options, 2, Math.min(w, h) / 2));
                out = map(src, (i, r, g, b) -> {
                    double d = Math.hypot(i % w - cx, i / w - cy);
                    int add = d < radius ? (int) (150 * (1 - d / radius)) : 0;
                    return rgb(r + add, g + add, b + add);
                });
                break;
            }
            case LOMO: {
                final double radius = Math.max(1, doubleOption(options, 0, Math.min(w, h) / 2.0));
                final double far = Math.hypot(w / 2.0, h / 2.0);
                out = map(src, (i, r, g, b) -> {
                    double d = Math.hypot(i % w - w / 2.0, i / w - h / 2.0);
                    double f = d <= radius ? 1 : Math.max(0, 1 - (d - radius) / Math.max(1, far - radius));
                    return rgb((int) (r * f), (int) (g * f), (int) (b * f));
                });
                break;
            }
            case MOTION_BLUR: {
                final int xs = intOption(options, 0, 5);
                final int ys = intOption(options, 1, 0);
                final int steps = Math.max(1, Math.max(Math.abs(xs), Math.abs(ys)));
                out = map(src, (i, r, g, b) -> {
                    int sr = 0, sg = 0, sb = 0;
                    for (int s = 0; s <= steps; s++) {
                        int x = Math.max(0, Math.min(w - 1, i % w + s * xs / steps));
                        int y = Math.max(0, Math.min(h - 1, i / w + s * ys / steps));
                        int p = src[y * w + x];
                        sr += red(p);
                        sg += green(p);
                        sb += blue(p);
                    }
                    return rgb(sr / (steps + 1), sg / (steps + 1), sb / (steps + 1));
                });
                break;
            }
            case OIL:
            default:
                out = oil(src, w, h, Math.max(1, intOption(options, 0, 10) / 2));
                break;
        }
        return Bitmap.createBitmap(out, w, h, Bitmap.Config.ARGB_8888);
    }

    /** Each pixel's colour through op, keeping its alpha. */
    private static int[] map(int[] src, PixelOp op) {
        int[] out = new int[src.length];
        for (int i = 0; i < src.length; i++) {
            int p = src[i];
            out[i] = (p & 0xFF000000) | (op.apply(i, red(p), green(p), blue(p)) & 0xFFFFFF);
        }
        return out;
    }

    /** Oil paint: the mean colour of the most frequent of 20 brightness levels around each pixel. */
    private static int[] oil(int[] src, int w, int h, int radius) {
        int[] out = new int[src.length];
        int[] count = new int[20];
        int[][] sum = new int[20][3];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                java.util.Arrays.fill(count, 0);
                for (int[] s : sum) {
                    java.util.Arrays.fill(s, 0);
                }
                for (int ny = Math.max(0, y - radius); ny <= Math.min(h - 1, y + radius); ny++) {
                    for (int nx = Math.max(0, x - radius); nx <= Math.min(w - 1, x + radius); nx++) {
                        int p = src[ny * w + nx];
                        int level = gray(red(p), green(p), blue(p)) * 19 / 255;
                        count[level]++;
                        sum[level][0] += red(p);
                        sum[level][1] += green(p);
                        sum[level][2] += blue(p);
                    }
                }
                int best = 0;
                for (int l = 1; l < 20; l++) {
                    if (count[l] > count[best]) {
                        best = l;
                    }
                }
                out[y * w + x] = (src[y * w + x] & 0xFF000000)
                        | rgb(sum[best][0] / count[best], sum[best][1] / count[best], sum[best][2] / count[best]);
            }
        }
        return out;
    }

    private static int[] convolve3(int[] src, int w, int h, int[] kernel) {
        int[] out = new int[src.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int r = 0, g = 0, b = 0;
                for (int k = 0; k < 9; k++) {
                    int p = src[Math.max(0, Math.min(h - 1, y + k / 3 - 1)) * w + Math.max(0, Math.min(w - 1, x + k % 3 - 1))];
                    r += kernel[k] * red(p);
                    g += kernel[k] * green(p);
                    b += kernel[k] * blue(p);
                }
                out[y * w + x] = (src[y * w + x] & 0xFF000000) | rgb(r, g, b);
            }
        }
        return out;
    }

    /** A separable blur: the weights run across, then down; edges repeat the border pixel. */
    private static int[] blur(int[] src, int w, int h, float[] weights) {
        return pass(pass(src, w, h, weights, 1, 0), w, h, weights, 0, 1);
    }

    private static int[] pass(int[] src, int w, int h, float[] weights, int dx, int dy) {
        int radius = weights.length / 2;
        int[] out = new int[src.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float r = 0, g = 0, b = 0;
                for (int k = -radius; k <= radius; k++) {
                    int p = src[Math.max(0, Math.min(h - 1, y + k * dy)) * w + Math.max(0, Math.min(w - 1, x + k * dx))];
                    float f = weights[k + radius];
                    r += f * red(p);
                    g += f * green(p);
                    b += f * blue(p);
                }
                out[y * w + x] = (src[y * w + x] & 0xFF000000) | rgb(Math.round(r), Math.round(g), Math.round(b));
            }
        }
        return out;
    }

    private static float[] box(int radius) {
        float[] weights = new float[2 * Math.max(0, radius) + 1];
        java.util.Arrays.fill(weights, 1f / weights.length);
        return weights;
    }

    private static float[] gaussian(double sigma) {
        int radius = Math.max(1, (int) Math.ceil(3 * sigma));
        float[] weights = new float[2 * radius + 1];
        float total = 0;
        for (int k = -radius; k <= radius; k++) {
            weights[k + radius] = (float) Math.exp(-k * k / (2 * sigma * sigma));
            total += weights[k + radius];
        }
        for (int k = 0; k < weights.length; k++) {
            weights[k] /= total;
        }
        return weights;
    }

    private static int screen(int a, int b) {
        return 255 - (255 - a) * (255 - b) / 255;
    }

    private static int gray(int r, int g, int b) {
        return (r * 299 + g * 587 + b * 114) / 1000;
    }

    private static int red(int p) {
        return (p >> 16) & 0xFF;
    }

    private static int green(int p) {
        return (p >> 8) & 0xFF;
    }

    private static int blue(int p) {
        return p & 0xFF;
    }

    private static int clamp(int c) {
        return Math.max(0, Math.min(255, c));
    }

    private static int rgb(int r, int g, int b) {
        return (clamp(r) << 16) | (clamp(g) << 8) | clamp(b);
    }

    private static int intOption(Object[] options, int index, int fallback) {
        return options != null && options.length > index ? ((Number) options[index]).intValue() : fallback;
    }

    private static double doubleOption(Object[] options, int index, double fallback) {
        return options != null && options.length > index ? ((Number) options[index]).doubleValue() : fallback;
    }
}
