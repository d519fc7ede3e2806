// Stand-in for the Beatmup library (not served by any registry): flood fill of a bitmap into a
// mask, with the border morphology and contour tracing the collage code asks for.
package Beatmup.Imaging;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import Beatmup.Bitmap;
import Beatmup.Context;
import Beatmup.Geometry.IntPoint;

/**
 * Fills, from each seed, the 4-connected area of pixels whose colour differs from the seed's by at
 * most the tolerance in every channel (0..255; 0 fills one exact colour). The fill is added to
 * what the output mask holds. Optionally grows or shrinks the fill's border, and traces the outer
 * border of the fill of a single seed.
 */
public class FloodFill {

    public enum BorderMorphology { NONE, DILATE, EROSION }

    // 8 neighbours clockwise on screen (y down), starting from the west one
    private static final int[] DX = { -1, -1, 0, 1, 1, 1, 0, -1 };
    private static final int[] DY = { 0, -1, -1, -1, 0, 1, 1, 1 };

    private float tolerance;
    private Bitmap input, output;
    private List<IntPoint> seeds = Collections.emptyList();
    private boolean computeContours;
    private BorderMorphology morphology = BorderMorphology.NONE;
    private float holdPixels, releasePixels;
    private final List<int[]> contours = new ArrayList<>();

    private int[] stack = new int[4096];
    private int stackSize;

    public FloodFill(Context context) {
    }

    public void setTolerance(float tolerance) {
        this.tolerance = tolerance;
    }

    public void setInput(Bitmap input) {
        this.input = input;
    }

    public void setOutput(Bitmap mask) {
        this.output = mask;
    }

    public void setSeeds(List<IntPoint> seeds) {
        this.seeds = seeds;
    }

    public void setComputeContours(boolean computeContours) {
        this.computeContours = computeContours;
    }

    /**
     * After the fill, DILATE sets holdPixels more pixels around it to the full level and fades the
     * level out over releasePixels further pixels; EROSION clears holdPixels pixels inside its
     * border and fades the level in over releasePixels further pixels.
     */
    public void setBorderPostprocessing(BorderMorphology morphology, float holdPixels, float releasePixels) {
        this.morphology = morphology;
        this.holdPixels = holdPixels;
        this.releasePixels = releasePixels;
    }

    public int getContourCount() {
        return contours.size();
    }

    /**
     * Returns a contour as x,y pairs of its border pixels, in tracing order.
     */
    public int[] getContour(int index) {
        return contours.get(index);
    }

    public void execute() {
        contours.clear();
        final int w = input.getWidth(), h = input.getHeight();
        final int[] pixels = new int[w * h];
        input.getBitmap().getPixels(pixels, 0, w, 0, 0, w, h);

        // fill[i] is the number of the last seed whose fill reached pixel i, 0 when none did
        final int[] fill = new int[w * h];
        for (int k = 0; k < seeds.size(); ++k) {
            final IntPoint seed = seeds.get(k);
            if (seed.x >= 0 && seed.y >= 0 && seed.x < w && seed.y < h)
                fillFrom(pixels, fill, w, h, seed.y * w + seed.x, k + 1);
        }

        writeOutput(fill, w, h);
        if (computeContours)
            traceContours(fill, w, h);
    }

    /**
     * Fills with mark the 4-connected pixels close to the colour at start, span by span.
     */
    private void fillFrom(int[] pixels, int[] fill, int w, int h, int start, int mark) {
        final int reference = pixels[start];
        stackSize = 0;
        push(start);
        while (stackSize > 0) {
            final int i = stack[--stackSize];
            if (fill[i] == mark)
                continue;
            final int rowStart = i - i % w;
            int left = i, right = i;
            while (left > rowStart && fill[left - 1] != mark && isClose(pixels[left - 1], reference))
                --left;
            while (right < rowStart + w - 1 && fill[right + 1] != mark && isClose(pixels[right + 1], reference))
                ++right;
            for (int j = left; j <= right; ++j)
                fill[j] = mark;
            // one seed per run of fillable pixels in the rows above and below
            for (int offset = -w; offset <= w; offset += 2 * w) {
                if (rowStart + offset < 0 || rowStart + offset >= w * h)
                    continue;
                boolean inRun = false;
                for (int j = left + offset; j <= right + offset; ++j)
                    if (fill[j] != mark && isClose(pixels[j], reference)) {
                        if (!inRun)
                            push(j);
                        inRun = true;
                    }
                    else
                        inRun = false;
            }
        }
    }

    private boolean isClose(int color, int reference) {
        if (color == reference)
            return true;
        return Math.abs((color >>> 24) - (reference >>> 24)) <= tolerance
                && Math.abs((color >> 16 & 0xFF) - (reference >> 16 & 0xFF)) <= tolerance
                && Math.abs((color >> 8 & 0xFF) - (reference >> 8 & 0xFF)) <= tolerance
                && Math.abs((color & 0xFF) - (reference & 0xFF)) <= tolerance;
    }

    private void push(int index) {
        if (stackSize == stack.length) {
            int[] grown = new int[2 * stack.length];
            System.arraycopy(stack, 0, grown, 0, stackSize);
            stack = grown;
        }
        stack[stackSize++] = index;
    }

    /**
     * Raises the output mask to the level of the (post-processed) fill wherever it is lower.
     */
    private void writeOutput(int[] fill, int w, int h) {
        float[] distance = null;
        if (morphology != BorderMorphology.NONE) {
            boolean[] feature = new boolean[w * h];
            for (int i = 0; i < feature.length; ++i)
                feature[i] = (fill[i] != 0) == (morphology == BorderMorphology.DILATE);
            distance = DistanceTransform.compute(feature, w, h);
        }

        final int ow = Math.min(w, output.getWidth()), oh = Math.min(h, output.getHeight());
        final int[] out = new int[ow * oh];
        output.getBitmap().getPixels(out, 0, ow, 0, 0, ow, oh);
        final PixelFormat format = output.getPixelFormat();
        final int full = format.encodeLevel(1);
        for (int y = 0; y < oh; ++y)
            for (int x = 0; x < ow; ++x) {
                final int i = y * w + x;
                if (morphology == BorderMorphology.NONE) {
                    if (fill[i] != 0)
                        out[y * ow + x] = full;
                    continue;
                }
                final float level = morphology == BorderMorphology.DILATE ? fade(distance[i])
                        : fill[i] == 0 ? 0 : 1 - fade(distance[i]);
                if (level > 0) {
                    final int code = format.encodeLevel(level);
                    if ((code >> 16 & 0xFF) > (out[y * ow + x] >> 16 & 0xFF))
                        out[y * ow + x] = code;
                }
            }
        output.getBitmap().setPixels(out, 0, ow, 0, 0, ow, oh);
    }

    /**
     * Level at a distance from the border: full up to holdPixels, then linearly down to 0 over
     * releasePixels.
     */
    private float fade(float distance) {
        if (distance <= holdPixels)
            return 1;
        if (distance >= holdPixels + releasePixels)
            return 0;
        return 1 - (distance - holdPixels) / releasePixels;
    }

    /**
     * Traces the outer border of the filled area of a single seed, starting from its topmost-leftmost
     * pixel and going clockwise (Moore neighbour tracing, stopped when the start is left in the
     * same direction a second time).
     */
    private void traceContours(int[] fill, int w, int h) {
        // contours are traced for the fill of a single seed: one area
        int[] area = fill;
        int areaCount = 1;
        final int[] firstPixel = new int[areaCount + 1];
        java.util.Arrays.fill(firstPixel, -1);
        for (int i = 0; i < area.length; ++i)
            if (area[i] != 0 && firstPixel[area[i]] < 0)
                firstPixel[area[i]] = i;

        for (int id = 1; id <= areaCount; ++id) {
            final int start = firstPixel[id];
            if (start < 0)
                continue;
            final int sx = start % w, sy = start / w;
            int[] contour = new int[64];
            int length = 0;
            contour[length++] = sx;
            contour[length++] = sy;
            int cx = sx, cy = sy, back = 0, firstStep = -1;
            while (true) {
                int step = -1;
                for (int k = 1; k <= 8; ++k) {
                    final int d = (back + k) % 8, nx = cx + DX[d], ny = cy + DY[d];
                    if (nx >= 0 && ny >= 0 && nx < w && ny < h && area[ny * w + nx] == id) {
                        step = d;
                        break;
                    }
                }
                if (step < 0)
                    break;  // a single pixel
                if (cx == sx && cy == sy) {
                    if (firstStep < 0)
                        firstStep = step;
                    else if (step == firstStep) {
                        length -= 2;  // the start, reached again
                        break;
                    }
                }
                // the neighbour checked just before the step is outside: it is the next backtrack
                final int previous = (step + 7) % 8;
                final int px = cx + DX[previous], py = cy + DY[previous];
                cx += DX[step];
                cy += DY[step];
                back = direction(px - cx, py - cy);
                if (length + 2 > contour.length) {
                    int[] grown = new int[2 * contour.length];
                    System.arraycopy(contour, 0, grown, 0, length);
                    contour = grown;
                }
                contour[length++] = cx;
                contour[length++] = cy;
            }
            int[] result = new int[length];
            System.arraycopy(contour, 0, result, 0, length);
            contours.add(result);
        }
    }

    private static int direction(int dx, int dy) {
        for (int d = 0; d < 8; ++d)
            if (DX[d] == dx && DY[d] == dy)
                return d;
        throw new IllegalStateException();
    }
}
