/*
 * Turns up to three lines of user text into a collage model. setText checks the text and stores
 * its lines. process then draws them in black on a white bitmap and flood-fills the result into
 * connected black letter pieces and white background pieces. It writes photo-slot seeds for those
 * pieces into models.xml, next to layout.png, dummy.png and an optional decorated fg.png. TextLine
 * and Character measure, scale, place and draw glyphs, then collect the letter Regions whose seeds
 * fall in each glyph's bounds; StraightLine splits the background into bands, and Brush draws
 * decoration along region contours. process reads strings, mode and the dialog without checks, so
 * setText must have returned OKAY and setProgressDialog must have been called first.
 */
package xyz.quaverex.picturejam;

import Beatmup.AndroidBitmap;
import Beatmup.Bitmap;
import Beatmup.Context;
import Beatmup.Geometry.IntPoint;
import Beatmup.Imaging.BinaryOperation;
import Beatmup.Imaging.Color;
import Beatmup.Imaging.FloodFill;
import Beatmup.Imaging.PixelFormat;

import android.app.ProgressDialog;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import xyz.quaverex.picturejam.Collage.Collage;
import xyz.quaverex.picturejam.Collage.Colorizer;

public class CustomTextshapedBuilder extends MainLayoutUITask {

    /**
     * Directory of the model pack under collage-models in the app files dir; every file process
     * writes goes there, and Collage.createFromTemplate loads the pack back from it.
     */
    public static String PACK_NAME = "customtextshaped";
    /**
     * Model name written into the XML and passed to Collage.createFromTemplate to load that model.
     */
    public static String MODEL_NAME = "customtext";

    /**
     * process picks a bitmap size for exactly 1, 2 or 3 lines and throws for any other count.
     */
    public static int MAX_LINES_IN_TEXT = 3;  // Should match the number of cases of layout creation

    /**
     * Fraction of the workspace width and height kept empty on each side, so 0.05 leaves 90% of
     * each dimension for text.
     */
    public static float PADDING = 0.05f;
    /**
     * Gap between lines as a fraction of the tallest line height, scaled along with the font.
     */
    public static float LINE_SPACING = 0.05f;
    public static int LETTER_SPACING_PIX = 4;
    /**
     * Pixels by which each letter slot mask grows (exported as the mask release); also added on
     * both sides of the letter gap so grown neighbours stay apart.
     */
    public static int DILATATION_PIX = 5;
    /**
     * Largest tilt in degrees of a shaky glyph; Character picks a magnitude between half and all
     * of it, with a random sign.
     */
    public static int SHAKINESS_ANGLE_MAG = 10;

    /**
     * Size in pixels of one decoration mark: it bounds the confetti diameter, sets the star size
     * and sets the minimum spacing between marks.
     */
    public static int DECORATION_ELEMENT_SIZE = 15;

    /**
     * Number of background bands; BACKGROUND_SLOTS_NUM - 1 tilted lines split the workspace into
     * that many.
     */
    public static int BACKGROUND_SLOTS_NUM = 4;
    public static int BACKGROUND_SLOTS_ANGLE = 10;  // degrees

    /**
     * LETTERS gives one photo slot per glyph, BACKGROUND gives slots only for the bands around the
     * text, and BOTH gives both kinds.
     */
    public enum PhotoMappingMode {
        LETTERS, BACKGROUND, BOTH
    }

    public enum ForegroundDecoration {
        NONE, CONFETTI, STARS
    }

    /**
     * Result of setText; only OKAY stores the text and mode, and any other value leaves the
     * previous ones in place.
     */
    public enum SettingTextResult {
        OKAY, EMPTY, TOO_LONG, LINE_TOO_LONG, TOO_MANY_LINES
    }

    private Context engine;
    private MainWorkActivity activity;
    private File filesDir;
    private ProgressDialog progressDialog;

    /**
     * One paint serves measuring, text drawing, separator lines and decoration, so its size, color
     * and style change as process goes on.
     */
    private Paint paint;
    /**
     * Measured lines, rebuilt from strings at each process call.
     */
    private TextLine[] lines;
    private String[] strings;
    /**
     * Decides which slots are built and which background flags and user data go into the XML.
     */
    private PhotoMappingMode mode;
    private boolean shaky;
    private ForegroundDecoration decoration;


    /**
     * Sets up the paint with the bundled font and antialiasing; shaking is on and decoration off
     * until the setters change them.
     */
    CustomTextshapedBuilder(MainWorkActivity activity, Context engine) {
        super(activity);
        this.engine = engine;
        this.activity = activity;

        paint = new Paint();
        filesDir = activity.getFilesDir();

        shaky = true;
        decoration = ForegroundDecoration.NONE;

        Typeface tf = Typeface.createFromAsset(activity.getAssets(), "RubikMonoOne-Regular.ttf");
        paint.setTypeface(tf);
        paint.setSubpixelText(true);
        // Centered alignment is why Character.draw passes the middle of each glyph's box as the x
        // of drawText.
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setAntiAlias(true);
    }


    /**
     * Splits the trimmed text on newlines, trims each line and checks the line count and lengths
     * for the mode. For example "HELLO\n\nWORLD" becomes ["HELLO", " ", "WORLD"] with total 11 and
     * longest 5, which every mode accepts.
     */
    public SettingTextResult setText(String text, PhotoMappingMode mode) {
        final SettingTextResult result;
        final String[] lines = text.trim().split("\n");
        if (text.trim().isEmpty())
            result = SettingTextResult.EMPTY;
        else if (lines.length > MAX_LINES_IN_TEXT)
            result = SettingTextResult.TOO_MANY_LINES;
        else {
            int length = 0;
            int longestLineLength = 0;
            for (int i = 0; i < lines.length; ++i) {
                lines[i] = lines[i].trim();
                // A blank inner line becomes one space so it still counts as a line and keeps its
                // row; Character gives that zero-width glyph half the width of "o".
                if (lines[i].isEmpty())
                    lines[i] = " ";
                length += lines[i].length();
                longestLineLength = Math.max(longestLineLength, lines[i].length());
            }
            if (length == 0)
                result = SettingTextResult.EMPTY;
            else {
                // LETTERS allows 9 characters per line and 25 in all, BOTH allows 9 and 20, and
                // BACKGROUND allows 20 per line with no total limit. BOTH has no break, so it also
                // runs the BACKGROUND check, which its own 9-character limit already satisfies.
                switch (mode) {
                    case LETTERS:
                        if (longestLineLength > 9)
                            return SettingTextResult.LINE_TOO_LONG;
                        else if (length > 25)
                            return SettingTextResult.TOO_LONG;
                        break;
                    case BOTH:
                        if (longestLineLength > 9)
                            return SettingTextResult.LINE_TOO_LONG;
                        else if (length > 20)
                            return SettingTextResult.TOO_LONG;
                    case BACKGROUND:
                        if (longestLineLength > 20)
                            return SettingTextResult.LINE_TOO_LONG;
                }
                // The trimmed array is what process renders and what becomes the model title.
                strings = lines;
                this.mode = mode;
                result = SettingTextResult.OKAY;
            }
        }
        return result;
    }


    public void setProgressDialog(ProgressDialog progressDialog) {
        this.progressDialog = progressDialog;
    }

    public void setShaky(boolean shaky) {
        this.shaky = shaky;
    }

    public void setDecoration(ForegroundDecoration decoration) { this.decoration = decoration; }


    /**
     * Posts the value to the dialog through runOnUiThread, so it can be called from any thread.
     */
    private void updateProgress(final int progress) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.setProgress(progress);
            }
        });
    }


    /**
     * Weights of the process phases. Each phase adds its weight to the dialog's current progress,
     * and PROGRESS_SUM (3310) is the dialog maximum. PROGRESS_SEGMENT is the share extractRegions
     * fills row by row.
     */
    private static final int PROGRESS_INIT = 10;
    private static final int PROGRESS_MEASURE = 100;
    private static final int PROGRESS_DRAW = 500;
    private static final int PROGRESS_SEGMENT = 2000;
    private static final int PROGRESS_EXPORT_LAYOUT = 300;
    private static final int PROGRESS_DECORATE = 300;
    private static final int PROGRESS_END = 100;
    private static final int PROGRESS_SUM = PROGRESS_INIT + PROGRESS_MEASURE + PROGRESS_DRAW
            + PROGRESS_SEGMENT + PROGRESS_EXPORT_LAYOUT + PROGRESS_DECORATE + PROGRESS_END;

    /**
     * Runs the whole build: set up the dialog, measure and fit the text, draw it, extract regions,
     * write the pack files, optionally render decoration, write models.xml and load the new
     * collage.
     */
    @Override
    public void process() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.setIndeterminate(false);
                progressDialog.setProgress(0);
                progressDialog.setMax(PROGRESS_SUM);
            }
        });

        // The bitmap size depends only on the line count: 1920x1080 for one line, 1920x1440 for
        // two and 1024x1024 for three.
        lines = new TextLine[strings.length];
        AndroidBitmap workspace;
        switch (lines.length) {
            case 1: workspace = AndroidBitmap.createColorBitmap(engine, 1920, 1080); break;
            case 2: workspace = AndroidBitmap.createColorBitmap(engine, 1920, 1440); break;
            case 3: workspace = AndroidBitmap.createColorBitmap(engine, 1024, 1024); break;
            default: throw new IllegalArgumentException("Bad number of lines");
        }
        updateProgress(progressDialog.getProgress() + PROGRESS_INIT);

        // The letter gap includes the mask dilation on both sides of each letter: 4 + 2 * 5 = 14
        // px, which the fit scaling leaves as is, so 4 px remain between dilated neighbours.
        float letterSpacing = LETTER_SPACING_PIX + DILATATION_PIX * 2;
        float lineHeight = 0, maxTop = 0;
        int charCount = 0;

        // INITIALIZATION
        float textSizeProposal = workspace.getHeight() / (lines.length + 1);
        paint.setTextSize(textSizeProposal);
        for (int k = 0; k < strings.length; ++k) {
            // Measures each line at the proposed size; getTop gives the largest glyph ascent above
            // the baseline as a positive number.
            lines[k] = new TextLine(strings[k], paint, shaky, letterSpacing);
            lineHeight = Math.max(lines[k].getHeight(), lineHeight);
            maxTop = Math.max(lines[k].getTop(), maxTop);
            charCount += strings[k].length();
        }

        // Keeps the line height at least the tallest ascent, for lines of glyphs that stay above
        // the baseline, such as dashes, whose bottom - top is less than their ascent.
        lineHeight = Math.max(lineHeight, maxTop);
        float lineSpacing = lineHeight * LINE_SPACING;
        float totalTextHeight = lines.length * lineHeight + (lines.length - 1) * lineSpacing;
        // For example, 1920 x 1080 leaves 1728 x 972 px for text.
        float limitWidth = workspace.getWidth() * (1 - 2 * PADDING);
        float limitHeight = workspace.getHeight() * (1 - 2 * PADDING);

        // SCALING TO FIT
        float scaling = 1, step = 0.5f;
        final int scaling_iterations = 10;
        for (int it = 0; it < scaling_iterations; ++it) {
            float testHeight = totalTextHeight * scaling, testWidth = 0;
            for (TextLine line: lines)
                testWidth = Math.max(testWidth, line.getScaledWidth(scaling));

            if (testWidth > limitWidth || testHeight > limitHeight)
                scaling -= step;
            else if (testWidth < limitWidth && testHeight < limitHeight)
                scaling += step;
            else
                break;
            step *= 0.5f;
        }

        // The fitted factor goes to the paint and to every stored measure so drawing matches the
        // fit.
        paint.setTextSize(textSizeProposal * scaling);

        lineSpacing *= scaling;
        lineHeight *= scaling;
        maxTop *= scaling;
        totalTextHeight *= scaling;

        // Scales each glyph's bounds and the line width while keeping letter gaps unscaled, as in
        // the fit; this must happen before position, which uses the scaled widths.
        for (TextLine line: lines)
            line.scaleFont(scaling);

        // POSITIONING
        for (int i = 0; i < lines.length; ++i) {
            // Spreads line centers evenly, with adjacent centers lineHeight + lineSpacing apart
            // around mid-height. Three lines put the first at H/2 - (lineHeight + lineSpacing); a
            // single line sits at H/2.
            float lineCenter = workspace.getHeight() / 2 + ((lines.length > 1)? (((float) i) / (lines.length - 1) - 0.5f) : 0) * (totalTextHeight - lineHeight);
            // The baseline sits half the tallest ascent below the center so the ascent part
            // straddles it; position also centers the line horizontally.
            lines[i].position(workspace.getWidth(),  maxTop / 2 + lineCenter, letterSpacing);
        }

        updateProgress(progressDialog.getProgress() + PROGRESS_MEASURE);

        // DRAWING
        Canvas canvas = new Canvas(workspace.getBitmap());
        // extractRegions treats pure white as background and pure black as letters; antialiased
        // edges match neither and are passed over.
        canvas.drawColor(0xFFFFFFFF);

        StraightLine[] bgLines = null;

        if (mode == PhotoMappingMode.BACKGROUND || mode == PhotoMappingMode.BOTH) {  // CREATING SLOTS FOR BG MODE
            bgLines = new StraightLine[BACKGROUND_SLOTS_NUM - 1];
            int slotWidth = workspace.getWidth() / BACKGROUND_SLOTS_NUM;
            // Blue is neither black nor white, so flood fills stop at these lines and the white
            // area splits into separate bands; text drawn later covers the lines where they cross.
            paint.setColor(0xFF0000FF);  // Blue
            paint.setStrokeWidth(2f);

            for (int k = 0; k < BACKGROUND_SLOTS_NUM - 1; ++k) {
                // Each line passes through x = (k + 1) * slotWidth at mid-height, e.g. x = 480,
                // 960 and 1440 on a 1920 px width.
                bgLines[k] = new StraightLine(BACKGROUND_SLOTS_ANGLE, workspace.getHeight()/2, (k + 1) * slotWidth);
                bgLines[k].draw(canvas, paint);
            }
        }

        paint.setColor(0xFF000000);
        for (TextLine line: lines)
            line.draw(canvas, paint);

        updateProgress(progressDialog.getProgress() + PROGRESS_DRAW);

        // CALCULATING REGIONS
        final List<List<Region> > backgroundSeeds = new ArrayList<>(BACKGROUND_SLOTS_NUM);
        // Letter regions collect black areas. White areas are collected only in modes that use
        // them, and a null list makes extractRegions skip white contours.
        final List<Region> letterElements = new ArrayList<>(charCount), backgroundElements;
        backgroundElements = (mode == PhotoMappingMode.BACKGROUND || mode == PhotoMappingMode.BOTH)? new ArrayList<Region>(BACKGROUND_SLOTS_NUM) : null;

        extractRegions(workspace, letterElements, backgroundElements);

        if (letterElements != null) {
            // Sorting by seed x, then y, lets each TextLine.addRegions pair regions with glyphs
            // left to right in one pass; regions taken by one line are nulled so later lines skip
            // them.
            Collections.sort(letterElements);
            for (TextLine line: lines)
                line.addRegions(letterElements);
        }

        if (backgroundElements != null && bgLines != null) {
            // After sorting by x, white regions go to the first separating line they lie left of
            // (negative signed distance), and the rest go to the last band. Each band holds a list
            // because text and letter holes cut a band into several white pieces.
            Collections.sort(backgroundElements);
            int k = 0;
            for (int i = 0; i < BACKGROUND_SLOTS_NUM - 1; ++i) {
                backgroundSeeds.add(new ArrayList<Region>(1));
                while(k < backgroundElements.size() && bgLines[i].distance(backgroundElements.get(k).getSeed()) < 0)
                    backgroundSeeds.get(i).add(backgroundElements.get(k++));
            }

            backgroundSeeds.add(new ArrayList<Region>(1));
            while (k < backgroundElements.size())
                backgroundSeeds.get(BACKGROUND_SLOTS_NUM - 1).add(backgroundElements.get(k++));
        }

        // EXPORTING SLOTS
        final String[] BACKGROUNDS = {
                Colorizer.Backgrounds.GREEN_GRASS, Colorizer.Backgrounds.SANDY_SAND, Colorizer.Backgrounds.METALLIC_GRADIENT,
                Colorizer.Backgrounds.RAINBOW_GRADIENT, Colorizer.Backgrounds.DANGER_STRIPES };
        // mkdirs creates the pack directory when missing and leaves an existing one as it is.
        File baseDir = new File(new File(filesDir, "collage-models"), PACK_NAME);
        baseDir.mkdirs();
        StringBuilder slotsXml = new StringBuilder();
        // Letter slots: one photoslot per glyph that received regions, grouped by line.
        if (mode == PhotoMappingMode.LETTERS || mode == PhotoMappingMode.BOTH)
            for (TextLine line: lines)
                slotsXml.append(line.exportXml()).append("\n\n\n");
        if (mode == PhotoMappingMode.BOTH)
            slotsXml.append("\n\n<!-- BACKGROUND SEEDS -->\n\n");
        if (mode == PhotoMappingMode.BACKGROUND || mode == PhotoMappingMode.BOTH) {
            for (List<Region> slot: backgroundSeeds) {
                // Each band becomes one photoslot whose mask is seeded at every white piece in it.
                slotsXml.append("<ph:photoslot>\n<ph:mask tolerance=\"84\" bpp=\"4\" hold=\"3\" release=\"3\" postprocessing=\"DILATE\">\n");
                for (Region region: slot)
                    slotsXml.append(region.getSeedAsXml());
                slotsXml.append("</ph:mask>\n</ph:photoslot>");
            }
        }

        // EXPORTING MODEL XML
        String foregroundXml = (decoration == ForegroundDecoration.NONE)? "" : "  <ph:foreground><ph:image>fg.png</ph:image></ph:foreground>";
        // Fills, in order: model name, title, slot XML, layout mask image, background size,
        // colorizable, allow-custom, background image, user-data image and foreground. The title
        // drops <, > and & so user text keeps the XML well formed. Only LETTERS gets a random
        // preset background as user data. Locale.ENGLISH keeps %d digits ASCII.
        String xmlTemplate = String.format(Locale.ENGLISH,
                        "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n" +
                        "<ph:models xmlns:ph=\"http://quaverex.xyz\" version=\"1\">\n" +
                        "  <ph:collage name=\"%s\" xml-version=\"2\" autocollage=\"no\">\n" +
                        "  <ph:title>\n" +
                        "    <ph:option lang=\"en\">Custom text %s</ph:option>\n" +
                        "  </ph:title>%s\n" +
                        "  <ph:layout-mask>\n" +
                        "    <ph:image>%s</ph:image>\n" +
                        "  </ph:layout-mask>\n" +
                        "  <ph:background width=\"%d\" height=\"%d\" colorizable=\"%s\" allow-custom=\"%s\">\n" +
                        "  <ph:image>%s</ph:image>\n" +
                        "  <ph:user-data>\n" +
                        "    <ph:image>%s</ph:image>\n" +
                        "  </ph:user-data>\n" +
                        "  </ph:background>\n%s\n" +
                        "<ph:user-tip>\n" +
                        "  <ph:option lang=\"en\">Great! Now insert your photos.</ph:option>\n" +
                        "  <ph:option lang=\"ru\">\u041a\u0440\u0443\u0442\u043e! \u0422\u0435\u043f\u0435\u0440\u044c \u0432\u0441\u0442\u0430\u0432\u044c\u0442\u0435 \u0444\u043e\u0442\u043a\u0438.</ph:option>\n" +
                        "  <ph:option lang=\"fr\">Pas mal\u00a0! Ins\u00e9rez vos photos.</ph:option>\n" +
                        "</ph:user-tip>\n" +
                        "  </ph:collage>\n" +
                        "</ph:models>",
                MODEL_NAME, TextUtils.join(" ", strings).replace("<", "").replace(">", "").replace("&", ""),
                slotsXml.toString(),
                "layout.png",
                workspace.getBitmap().getWidth(), workspace.getBitmap().getHeight(),
                (mode == PhotoMappingMode.LETTERS || mode == PhotoMappingMode.BACKGROUND)? "yes" : "no",
                (mode == PhotoMappingMode.LETTERS)? "yes" : "no",
                "dummy.png",
                (mode == PhotoMappingMode.LETTERS)? BACKGROUNDS[(int) (Math.random() * BACKGROUNDS.length)] : "dummy.png",
                foregroundXml);

        // SAVING LAYOUT BITMAP & MODELS XML
        File defaultBg = new File(baseDir, "dummy.png");
        // An 8x8 white PNG serves as the background image; it is written only when missing, so
        // later runs reuse it.
        if (!defaultBg.exists()) {
            AndroidBitmap bg = AndroidBitmap.createColorBitmap(engine, 8, 8);
            bg.getBitmap().eraseColor(0xFFFFFFFF);
            try {
                FileOutputStream fos = new FileOutputStream(defaultBg);
                bg.getBitmap().compress(android.graphics.Bitmap.CompressFormat.PNG, 100, fos);
                fos.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // layout.png is the drawn text image, and the slot seeds are pixel positions in it.
        try {
            FileOutputStream fos = new FileOutputStream(new File(baseDir, "layout.png"));
            workspace.getBitmap().compress(android.graphics.Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        updateProgress(progressDialog.getProgress() + PROGRESS_EXPORT_LAYOUT);

        // DECORATION
        if (decoration != ForegroundDecoration.NONE) {
            // Clears the workspace, which the canvas still draws into, so fg.png holds only the
            // decoration marks.
            workspace.zero();
            Brush brush = null;
            switch (decoration) {
                case CONFETTI:
                    // Confetti: jitter 7.5 px, marks at least 15 px apart, circles of radius 3.75
                    // to 7.5 px.
                    brush = new Brush(DECORATION_ELEMENT_SIZE * 0.5f, DECORATION_ELEMENT_SIZE) {
                        @Override
                        public void doDraw(float x, float y, Canvas canvas, Paint paint) {
                            paint.setStyle(Paint.Style.FILL);
                            canvas.drawCircle(x, y, DECORATION_ELEMENT_SIZE * 0.5f * (float) (Math.random() * 0.5 + 0.5), paint);
                        }
                    };
                    break;
                case STARS:
                    // Stars: jitter 3.75 px, marks 15 px apart; prepare loads star.png from the
                    // assets before any drawing.
                    brush = new Brush(DECORATION_ELEMENT_SIZE * 0.25f, DECORATION_ELEMENT_SIZE) {
                        private android.graphics.Bitmap star;
                        Matrix transform;

                        @Override
                        public void prepare() {
                            transform = new Matrix();
                            try {
                                InputStream str = activity.getAssets().open(new File(new File("collage-models", PACK_NAME), "star.png").getPath());
                                star = BitmapFactory.decodeStream(str);
                                str.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void doDraw(float x, float y, Canvas canvas, Paint paint) {
                            paint.setStyle(Paint.Style.FILL);
                            float size = DECORATION_ELEMENT_SIZE;
                            // Random rotation about the image center, then scaling to 15 x 15 px,
                            // then a shift that centers the star on (x, y).
                            transform.setRotate((float) (Math.random() * 360), star.getWidth() / 2, star.getHeight() / 2);
                            transform.postScale(size / star.getWidth(), size / star.getHeight());
                            transform.postTranslate(x - size / 2, y - size / 2);
                            // Hue follows position, mostly x: the argument runs from 0 at the left
                            // edge to about 60 at the right, and SRC_IN paints that color over the
                            // star's opaque pixels.
                            Color clr = Color.byHue(60 * (0.9f * x + 0.1f * y) / canvas.getWidth());
                            paint.setColorFilter(new PorterDuffColorFilter(android.graphics.Color.rgb(clr.r, clr.g, clr.b), PorterDuff.Mode.SRC_IN));
                            canvas.drawBitmap(star, transform, paint);
                            // Clears the filter so later drawing with the shared paint is not
                            // tinted.
                            paint.setColorFilter(null);
                        }
                    };
                    break;
            }
            if (brush != null)
                brush.prepare();
            // Only regions that addRegions assigned to a glyph get decorated.
            for (TextLine line: lines)
                line.decorate(brush, canvas, paint);

            try {
                FileOutputStream fos = new FileOutputStream(new File(baseDir, "fg.png"));
                workspace.getBitmap().compress(android.graphics.Bitmap.CompressFormat.PNG, 100, fos);
                fos.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        updateProgress(progressDialog.getProgress() + PROGRESS_DECORATE);

        // FINISHING AND PACK LOADING
        try {
            // models.xml is written after the images it names.
            FileOutputStream fos = new FileOutputStream( new File(baseDir, "models.xml"));
            try {
                fos.write(xmlTemplate.getBytes());
            }
            finally {
                fos.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        updateProgress(progressDialog.getProgress() + PROGRESS_END);

        // The dialog turns indeterminate while the pack is parsed and loaded.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.setIndeterminate(true);
            }
        });
        try {
            final Collage collage = Collage.createFromTemplate(activity.getFilesDir(), activity.getAssets(), engine,
                    PACK_NAME, MODEL_NAME);
            // setNewCollage touches views, so it runs on the UI thread, and the new collage is
            // saved after it.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.setNewCollage(collage, true);
                    Static.saveCollageXml(filesDir);
                }
            });
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Labels pure-black and pure-white areas of input with flood fills. maskBlack and maskWhite
     * gather filled pixels, and mask holds their sum, so each search finds a pixel not yet filled.
     * Each kept area adds a Region to black or white; a null list means that color is still filled
     * but not recorded or contoured. Progress moves from its value at entry by up to
     * PROGRESS_SEGMENT.
     */
    private void extractRegions(AndroidBitmap input, List<Region> black, List<Region> white) {
        final int BLACK = 0xFF000000, WHITE = 0xFFFFFFFF;

        int progressCheckpoint = progressDialog.getProgress();

        List<IntPoint> seeds = new ArrayList<>(1);  // A "batch" of 1 seed!
        // One seed object is reused for every fill, which is why Region copies it.
        IntPoint seed = new IntPoint(0, 0);
        seeds.add(seed);

        Bitmap maskWhite = new Bitmap(engine, input.getWidth(), input.getHeight(), PixelFormat.BinaryMask);
        maskWhite.zero();
        Bitmap maskBlack = new Bitmap(engine, input.getWidth(), input.getHeight(), PixelFormat.BinaryMask);
        maskBlack.zero();
        Bitmap mask = new Bitmap(engine, input.getWidth(), input.getHeight(), PixelFormat.BinaryMask);

        FloodFill floodFill = new FloodFill(engine);
        floodFill.setTolerance(0);
        floodFill.setInput(input);

        // mask = maskBlack + maskWhite, recomputed after each fill so later searches skip covered
        // pixels.
        BinaryOperation maskBlender = new BinaryOperation(engine);
        maskBlender.setLeftOperand(maskBlack);
        maskBlender.setRightOperand(maskWhite);
        maskBlender.setOutput(mask);
        maskBlender.setOperation(BinaryOperation.Operation.ADD);
        maskBlender.resetCrop();

        // Scanning starts one pixel in from the top-left corner.
        IntPoint pos = new IntPoint(1, 1);
        seed.assign(pos);

        // inspecting the first pixel
        floodFill.setSeeds(seeds);
        // The first pixel skips the neighbourhood test, and projectOn copies its single mask into
        // mask instead of running the blender.
        if (input.getBitmap().getPixel(pos.x, pos.y) == BLACK) {
            floodFill.setOutput(maskBlack);
            floodFill.setComputeContours(black != null);
            floodFill.execute();
            if (black != null)
                black.add(new Region(pos, floodFill));
            maskBlack.projectOn(mask, 0, 0);
        }
        else if (input.getBitmap().getPixel(pos.x, pos.y) == WHITE) {
            floodFill.setOutput(maskWhite);
            floodFill.setComputeContours(white != null);
            floodFill.execute();
            if (white != null)
                white.add(new Region(pos, floodFill));
            maskWhite.projectOn(mask, 0, 0);
        }

        // inspecting the rest
        do {
            // Finds the next mask pixel from pos that still matches Color.BLACK, i.e. not yet
            // covered by a fill; a negative x means none is left.
            IntPoint pt = engine.scanlineSearch(mask, pos, Color.BLACK);
            if (pt.x < 0)
                break;

            int col = input.getBitmap().getPixel(pt.x, pt.y);
            // A pixel qualifies only if it is pure white or black, off the border, and seven
            // pixels of its 3x3 neighbourhood share its color. Antialiased edges, blue lines and
            // tiny specks fail and are passed over without a fill.
            if ((col == WHITE || col == BLACK) && pt.x > 0 && pt.x < input.getWidth() - 1 && pt.y > 0 && pt.y < input.getHeight() - 1
                    && input.getBitmap().getPixel(pt.x, pt.y    ) == col && input.getBitmap().getPixel(pt.x + 1, pt.y    ) == col
                    && input.getBitmap().getPixel(pt.x, pt.y + 1) == col && input.getBitmap().getPixel(pt.x + 1, pt.y + 1) == col
                    && input.getBitmap().getPixel(pt.x - 1, pt.y    ) == col && input.getBitmap().getPixel(pt.x    , pt.y - 1) == col
                    && input.getBitmap().getPixel(pt.x - 1, pt.y - 1) == col ) { // the seeded point is within a fill
                // throwing out one-pixel simplest blobs!!
                seed.assign(pt);

                // A new FloodFill runs for each area, with contours on only when the list for that
                // color exists.
                FloodFill floodFill1 = new FloodFill(engine);
                floodFill1.setTolerance(0);
                floodFill1.setInput(input);
                floodFill1.setSeeds(seeds);
                floodFill1.setComputeContours((col == BLACK && black != null) || (col == WHITE && white != null));

                if (col == WHITE) {
                    floodFill1.setOutput(maskWhite);
                    floodFill1.setComputeContours(white != null);
                }
                else if (col == BLACK) {
                    floodFill1.setOutput(maskBlack);
                    floodFill1.setComputeContours(black != null);
                }
                floodFill1.execute();

                // Only areas that produced at least one contour become Regions.
                if (floodFill1.getContourCount() > 0) {
                    if (col == BLACK && black != null)
                        black.add(new Region(seed, floodFill1));
                    else if (col == WHITE && white != null)
                        white.add(new Region(seed, floodFill1));
                }
                maskBlender.execute();
            }

            // Resumes one pixel after the found one and wraps at the right edge, e.g. (1919, 5) on
            // a 1920 px width goes to (0, 6).
            pos = pt;
            ++pos.x;
            if (pos.x >= input.getWidth()) {
                pos.x = 0;
                ++pos.y;
            }

            // Progress within the segment is the fraction of rows passed, e.g. row 720 of 1440
            // adds 1000 of 2000.
            updateProgress(progressCheckpoint + Math.min(PROGRESS_SEGMENT, PROGRESS_SEGMENT * pos.y / input.getHeight()));
        }
        while(pos.y < input.getHeight());

        // Regions keep only their copied seeds and the arrays from getContour, so the masks can be
        // released here.
        Bitmap.recycle(maskWhite);
        Bitmap.recycle(maskBlack);
        Bitmap.recycle(mask);
        updateProgress(progressCheckpoint + PROGRESS_SEGMENT);
    }


    /**
     * One flood-filled area: the seed that slot masks re-seed from, plus the contours of its fill
     * as flat x,y arrays used for decoration.
     */
    private static class Region implements Comparable<Region> {
        private IntPoint seed;
        List<int[]> contours;

        public Region(IntPoint seed, FloodFill floodFill) {
            // Copied because extractRegions keeps changing the IntPoint it passes in.
            this.seed = new IntPoint(seed);
            contours = new ArrayList<>(floodFill.getContourCount());
            for (int i = 0; i < floodFill.getContourCount(); ++i) {
                contours.add(floodFill.getContour(i));
            }
        }

        @Override
        public int compareTo(@NonNull Region another) {
            return (getSeed().x < another.getSeed().x || (getSeed().x == another.getSeed().x && getSeed().y < another.getSeed().y) )? -1 :
                    ((getSeed().x == another.getSeed().x && getSeed().y == another.getSeed().y)? 0 : 1);
        }

        /**
         * Marks the seed with a blue dot of radius 5 and leaves the paint black.
         */
        public void drawSeed(Canvas canvas, Paint paint) {
            paint.setColor(0xFF0000FF);
            canvas.drawCircle(getSeed().x, getSeed().y, 5f, paint);
            paint.setColor(0xFF000000);
        }

        /**
         * Walks each contour as consecutive x,y pairs and suggests a brush point about every pixel
         * along each segment. From (0,0) to (3,4) the length is 5, giving points for j = 0..5; the
         * brush spacing then thins them out.
         */
        public void decorate(Brush brush, Canvas canvas, Paint paint) {
            for (int[] contour: contours)
                for (int i = 2; i < contour.length; i += 2) {
                    int x0 = contour[i - 2], y0 = contour[i - 1];
                    int x1 = contour[i], y1 = contour[i + 1];
                    float dx = x1 - x0, dy = y1 - y0;
                    int n = (int) Math.sqrt(dx * dx + dy * dy);
                    for (int j = 0; j <= n; ++j)
                        brush.suggestDraw(x0 + j * dx / n, y0 + j * dy / n, canvas, paint);
                }
        }

        /**
         * Seed element in the form used inside a ph:mask.
         */
        public String getSeedAsXml() {
            return String.format(Locale.ENGLISH, "  <ph:seed x=\"%d\" y=\"%d\"/>", getSeed().x, getSeed().y);
        }

        public IntPoint getSeed() {
            return seed;
        }
    }


    /**
     * Places marks along paths and drops any point closer than distThreshold to the last mark
     * drawn; subclasses draw the mark in doDraw and may load resources in prepare.
     */
    private abstract class Brush {
        Color color;
        float lastX, lastY, jitter, sqrDistThresh;

        public Brush(float jitter, float distThreshold) {
            this.jitter = jitter;
            // NaN makes the first distance test false, so the first suggested point is always
            // drawn.
            lastX = lastY = Float.NaN;
            sqrDistThresh = distThreshold * distThreshold;
            changeColor();
        }

        public void prepare() {}

        public void suggestDraw(float x, float y, Canvas canvas, Paint paint) {
            // Moves each point by up to jitter/2 in x and in y, e.g. ±3.75 px for confetti.
            x += (float) (Math.random() - 0.5) * jitter;
            y += (float) (Math.random() - 0.5) * jitter;
            float dx = lastX - x, dy = lastY - y;
            if (dx * dx + dy * dy < sqrDistThresh)
                return;

            // A random factor from 0.8 to 1.0, passed to color.scale, varies each mark slightly.
            float sc = 0.8f + (float) (Math.random() * 0.2);  // scaling
            paint.setColor(color.scale(sc, 1f).getCode());
            doDraw(x, y, canvas, paint);

            lastX = x;
            lastY = y;
        }

        /**
         * Picks a random hue for the marks that follow; Character.decorate calls this once per
         * glyph.
         */
        public void changeColor() {
            color = Color.byHue((float) Math.random() * 360.f);
        }

        public abstract void doDraw(float x, float y, Canvas canvas, Paint paint);
    }


    /**
     * One line of text as Characters, with its total width (letter gaps included) and its top and
     * bottom relative to the baseline. The order of use is construct, scaleFont, position, then
     * draw, addRegions or decorate.
     */
    private class TextLine {

        String string;
        Character[] chars;
        float width, top, bottom, spacing;

        public TextLine(String line, Paint paint, boolean shaky, float letterSpacing) {
            string = line;
            chars = new Character[string.length()];
            width = 0; top = Float.POSITIVE_INFINITY; bottom = Float.NEGATIVE_INFINITY;
            for (int i = 0; i < string.length(); ++i) {
                chars[i] = new Character(string.substring(i, i + 1), paint, shaky);
                width += chars[i].getWidth();
                top = Math.min(top, chars[i].getTop());
                bottom = Math.max(bottom, chars[i].getBottom());
            }
            // n glyphs have n - 1 gaps, e.g. 5 glyphs with 14 px gaps add 56 px.
            spacing = (string.length() - 1) * letterSpacing;
            width += spacing;
        }

        /**
         * Scales only the glyph part: a width of 1042 with 42 px of gaps at 0.5 gives 500 + 42 =
         * 542.
         */
        public float getScaledWidth(float by) {
            return (width - spacing) * by + spacing;
        }

        public float getWidth() {
            return width;
        }

        public float getHeight() {
            return bottom - top;
        }

        /**
         * Top is negative above the baseline, so its absolute value is the ascent.
         */
        public float getTop() {
            return Math.abs(top);
        }

        public void scaleFont(float by) {
            width = getScaledWidth(by);
            bottom *= by;
            top *= by;
            for (Character ch: chars)
                ch.scale(by);
        }

        public void position(int canvasWidth, float yBaseline, float letterSpacing) {
            // The first glyph starts where the line is horizontally centered; each next glyph
            // follows the previous one's width plus the gap.
            chars[0].position((canvasWidth - width) / 2, yBaseline);
            for (int i = 1; i < chars.length; ++i)
                chars[i].position(chars[i - 1], letterSpacing);
        }

        public void draw(Canvas canvas, Paint paint) {
            for (Character ch: chars)
                ch.draw(canvas, paint);
        }

        /**
         * Merges the x-sorted regions with the glyphs left to right. A region left of the current
         * glyph is skipped and one right of it moves on to the next glyph. One inside is taken and
         * nulled so later lines skip it, and one above or below, from another line, is skipped.
         * Ends when either list runs out.
         */
        public void addRegions(List<Region> regions) {
            int k = 0;
            for (int i = 0; k < regions.size() && i < chars.length; ) {
                if (regions.get(k) == null) {
                    ++k;
                    continue;
                }
                switch (chars[i].addRegion(regions.get(k))) {
                    case TOWARDS_RIGHT:
                        ++i;
                        break;
                    case TOWARDS_LEFT:
                    case OUTSIDE:
                        ++k;
                        break;
                    case INSIDE:
                        regions.set(k++, null);
                        break;
                }
            }
        }

        public void decorate(Brush brush, Canvas canvas, Paint paint) {
            for (Character ch: chars)
                ch.decorate(brush, canvas, paint);
        }

        public String exportXml() {
            StringBuilder xml = new StringBuilder();
            for (Character ch: chars)
                xml.append(ch.exportXml()).append("\n");
            return xml.toString();
        }
    }


    /**
     * One glyph whose bounds are measured around the baseline, optionally enlarged for a random
     * tilt, then moved to the canvas by position; it keeps the letter regions whose seeds fall in
     * those bounds.
     */
    private static class Character {

        /**
         * Typeface for symbols outside the bundled font's range, used by draw.
         */
        private static Typeface DEFAULT_TF = Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD);

        List<Region> regions;
        String symbol;
        float xLeft, yBaseline, angle;
        RectF bounds;

        public Character(String symbol, Paint paint, boolean shaky) {
            regions = new ArrayList<>(1);
            this.symbol = symbol;
            Rect intBounds = new Rect();
            paint.getTextBounds(symbol, 0, 1, intBounds);  // Possible width > height !!
            bounds =  new RectF(intBounds);

            // A space measures zero width, and this keeps room for it in the line.
            if (bounds.width() == 0) {
                // zero-width glyph: take half the bounds of "o" instead
                paint.getTextBounds("o", 0, 1, intBounds);
                bounds.set(intBounds);
                bounds.left /= 2;
                bounds.right /= 2;
            }
            else if (shaky) {
                bounds = new RectF(intBounds);
                // The magnitude is between half and all of SHAKINESS_ANGLE_MAG (5 to 10 degrees),
                // with a random sign.
                angle = SHAKINESS_ANGLE_MAG * ((float) Math.random() * 0.5f + 0.5f);
                if (Math.random() > 0.5)
                    angle = -angle;
                // Bounds grow by half the extra extent the tilt adds. A 100 x 120 glyph at 10
                // degrees (sin about 0.174) widens by about 10.4 px per side and heightens by
                // about 8.7 px per side.
                float sin = Math.abs((float) Math.sin(Math.toRadians(angle)));
                int width = intBounds.width(), height = intBounds.height();
                bounds.left -= height * 0.5f * sin;
                bounds.right += height * 0.5f * sin;
                bounds.top -= width * 0.5f * sin;
                bounds.bottom += width * 0.5f * sin;
            }
            else
                angle = 0;

            // Re-zero the x-coordinate
            bounds.offset(-bounds.left, 0);
        }

        /**
         * Scales bounds about the origin; since left is 0 and y is relative to the baseline, the
         * glyph scales in place. This must run before position.
         */
        public void scale(float byFactor) {
            bounds.left *= byFactor;
            bounds.right *= byFactor;
            bounds.top *= byFactor;
            bounds.bottom *= byFactor;
        }

        public float getWidth() {
            return bounds.width();
        }

        public float getTop() {
            return bounds.top;
        }

        public float getBottom() {
            return bounds.bottom;
        }

        /**
         * Moves bounds from glyph-relative to canvas coordinates; calling position a second time
         * would shift them again.
         */
        public void position(float xLeft, float yBaseline) {
            this.xLeft = xLeft;
            this.yBaseline = yBaseline;
            bounds.offset(xLeft, yBaseline);
        }

        public void position(Character after, float spacing) {
            // A previous glyph at 100 with width 200 and a 14 px gap puts this one at 314.
            xLeft = after.xLeft + after.bounds.width() + spacing;
            yBaseline = after.yBaseline;
            bounds.offset(xLeft, yBaseline);
        }

        public void draw(Canvas canvas, Paint paint) {
            canvas.save();
            // Rotates about the bounds center, which position has already moved to canvas
            // coordinates.
            if (angle != 0)
                canvas.rotate(-angle, bounds.centerX(), bounds.centerY());

            // symbols beyond Latin-1 that are not Cyrillic are drawn with the default typeface
            boolean outsideFontCharset;
            outsideFontCharset = (symbol.compareTo("\u00ff") > 0 &&
                    (symbol.compareTo("\u0410") < 0 || symbol.compareTo("\u042f") > 0) &&
                    (symbol.compareTo("\u0430") < 0 || symbol.compareTo("\u044f") > 0) &&
                    symbol.compareTo("\u0451") != 0 && symbol.compareTo("\u0401") != 0);
            Typeface tf = paint.getTypeface();
            if (outsideFontCharset)
                paint.setTypeface(DEFAULT_TF);

             // With centered alignment, the x is the middle of the glyph's box.
             canvas.drawText(symbol, xLeft + getWidth()/2, yBaseline, paint);

            if (outsideFontCharset)
                paint.setTypeface(tf);
            canvas.restore();
        }

        public enum RegionInclusion { TOWARDS_LEFT, TOWARDS_RIGHT, OUTSIDE, INSIDE }

        /**
         * Classifies the region seed against the bounds and keeps the region when it is inside;
         * addRegions uses the result to decide which index to advance.
         */
        public RegionInclusion addRegion(Region region) {
            RegionInclusion inclusion;
            if (region.getSeed().x < bounds.left)
                inclusion = RegionInclusion.TOWARDS_LEFT;
            else if (region.getSeed().x > bounds.right)
                inclusion = RegionInclusion.TOWARDS_RIGHT;
            else if (bounds.contains(region.getSeed().x, region.getSeed().y)) {
                regions.add(region);
                inclusion = RegionInclusion.INSIDE;
            }
            else
                inclusion = RegionInclusion.OUTSIDE;
            return inclusion;
        }

        public void decorate(Brush brush, Canvas canvas, Paint paint) {
            brush.changeColor();
            for (Region region: regions)
                region.decorate(brush, canvas, paint);
        }

        /**
         * Glyphs without regions, such as spaces, export nothing. Other glyphs give one photoslot
         * seeded at each separate piece of the glyph, with release DILATATION_PIX.
         */
        public String exportXml() {
            if (regions.isEmpty())
                return "";

            StringBuilder seeds = new StringBuilder();
            for (Region region: regions)
                seeds.append(region.getSeedAsXml()).append("\n");
            return String.format("<ph:photoslot>\n" +
                    "<ph:mask tolerance=\"254\" bpp=\"4\" hold=\"0\" release=\"%d\" postprocessing=\"DILATE\">\n"
                    + seeds.toString() + "</ph:mask>\n</ph:photoslot>", DILATATION_PIX);
        }
    }


    /**
     * A line kept as a normalized equation, so distance returns a signed distance in pixels.
     */
    private class StraightLine { // a * x + b * y + c = 0
        float coefX, coefY, coefConst;

        final float gap = 5;

        public StraightLine(int angleDegrees, int level, int value) {
            // Angles that are odd multiples of 90 are treated as vertical through x = value.
            if ((angleDegrees - 90) % 180 == 0) {
                // vertical
                coefX = 1;
                coefY = 0;
                coefConst = -coefX * value;
            }
            else {
                coefY = 1;
                // Otherwise the line passes through (value, level). At the 10 degrees used here it
                // tilts 10 degrees off vertical and the x coefficient is positive, so points left
                // of it get a negative distance.
                coefX = (float) - Math.tan(Math.toRadians(angleDegrees + 90));  // Note: y axis looks downwards
                coefConst = -coefX * value - coefY * level;
            }
            // Dividing by the norm of (coefX, coefY) makes distance a true perpendicular distance.
            float norm = (float) Math.sqrt(coefX * coefX + coefY * coefY);
            coefX /= norm;
            coefY /= norm;
            coefConst /= norm;
        }

        /**
         * Solves the equation for x at the given y.
         */
        float solve(float y) {
            return -(coefY * y + coefConst) / coefX;
        }

        void draw(Canvas canvas, Paint paint) {
            // Extends 5 px past the top and bottom edges so the line cuts the full height and the
            // white areas on either side stay apart.
            float y0 = - gap, x0 = solve(y0);
            float y1 = canvas.getHeight() - 1 + gap, x1 = solve(y1);
            canvas.drawLine(x0, y0, x1, y1, paint);
        }

        float distance(IntPoint point) {
            return coefX * point.x + coefY * point.y + coefConst;
        }
    }
}
