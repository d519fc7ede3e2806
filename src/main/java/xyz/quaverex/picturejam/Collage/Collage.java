/*
 * Builds a collage scene from a pack template and holds the project state that getStateXml writes
 * out and createFromState reads back. createFromTemplate creates the scene's layers in a fixed
 * order: first the background image stretched to the collage size, then one masked layer per
 * photoslot whose mask comes from flood-filling seed points in the layout image, then an optional
 * foreground masked to its opaque pixels. createFromState builds from the template named in a
 * project document and then fills in adjustments, photo file names and mappings, and has Colorizer
 * restore any colorization. The state arrays are indexed by slot id and sized to the slot count,
 * and every state accessor is synchronized on the collage.
 */
package xyz.quaverex.picturejam.Collage;

import Beatmup.AndroidBitmap;
import Beatmup.Bitmap;
import Beatmup.Context;
import Beatmup.Geometry.AffineMapping;
import Beatmup.Geometry.IntPoint;
import Beatmup.Imaging.FloodFill;
import Beatmup.Imaging.PixelFormat;
import Beatmup.Rendering.Scene;

import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A collage built from a template of a pack: its scene (background, one masked layer per photo
 * slot, optional foreground), the template's settings, the selected slot and the project state
 * that the project file keeps (photo files, their mappings, adjustments, colorization).
 */
public class Collage {

    private static final String MODELS_FOLDER = "collage-models";
    private static final String MODELS_FILE = "models.xml";
    /** Shown inside empty slots */
    private static final int EMPTY_SLOT_COLOR = 0xFFD0D0D0;

    /**
     * The imaging library's context, not an Android one; every mask, bitmap and flood fill here is
     * created with it.
     */
    private final Context context;
    private final String pack, model;
    private final Scene scene;
    private Scene.BitmapLayer background;
    /**
     * Indexed by slot id: each Photoslot is built with its own array index as id, and the state
     * arrays rely on that match.
     */
    private Photoslot[] slots;
    /**
     * Collage size in pixels, taken from the background element; the background bitmap is
     * allocated at this size.
     */
    private int width, height;
    private String userTip;
    private boolean autocollage, colorizableBackground, customBackgroundAllowed;
    private boolean cornerRadiusAdjustable, borderWidthAdjustable, borderSlopeAdjustable;
    /**
     * -1 means no slot is selected, in which case getSelectedPhotoslot returns null.
     */
    private int selectedSlot = -1;

    // project state
    private final Map<String, Float> adjustments = new LinkedHashMap<>();
    /**
     * Parallel to slots; a null entry means the slot has no photo file or no saved mapping.
     */
    private String[] photoFiles;
    private AffineMapping[] imageTransforms;
    /**
     * Kept as an opaque string that Colorizer interprets, and written as the text of the
     * colorization element.
     */
    private String colorization;

    private Collage(Context context, String pack, String model) {
        this.context = context;
        this.pack = pack;
        this.model = model;
        scene = new Scene();
    }

    /**
     * Builds a collage from the model of a pack. The pack is read from filesDir/collage-models
     * (downloaded and custom packs), else from the assets (built-in packs).
     */
    public static Collage createFromTemplate(File filesDir, AssetManager assets, Context context, String pack, String model)
            throws XML.InsufficientVersion, Exception {
        // The loop does not break, so if two models share a name, the last one is used.
        Element template = null;
        for (Element element : readModels(filesDir, assets, pack))
            if (model.equals(element.getAttribute("name")))
                template = element;
        if (template == null)
            throw new IllegalArgumentException("No model " + model + " in pack " + pack);
        // Templates that need a newer XML format are rejected before any bitmap is built. A
        // missing xml-version gives "", which makes parseInt throw.
        int version = Integer.parseInt(template.getAttribute("xml-version"));
        if (version > XML.SUPPORTED_VERSION)
            throw new XML.InsufficientVersion(version);

        Collage collage = new Collage(context, pack, model);
        collage.autocollage = isSet(template, "autocollage");
        collage.cornerRadiusAdjustable = isSet(template, "corners");
        collage.borderWidthAdjustable = isSet(template, "borders");
        collage.borderSlopeAdjustable = isSet(template, "slope");
        // The tip is optional; pickOption returns null when the element is absent.
        collage.userTip = pickOption(XML.child(template, "user-tip"));

        // background
        Element background = XML.child(template, "background");
        collage.width = Integer.parseInt(background.getAttribute("width"));
        collage.height = Integer.parseInt(background.getAttribute("height"));
        collage.colorizableBackground = isSet(background, "colorizable");
        collage.customBackgroundAllowed = isSet(background, "allow-custom");
        // The pack image is scaled to fill the whole collage-sized bitmap (null source rect, full
        // destination rect), whatever its own aspect ratio.
        AndroidBitmap backgroundBitmap = AndroidBitmap.createColorBitmap(context, collage.width, collage.height);
        InputStream stream = openPackFile(filesDir, assets, pack, XML.child(background, "image").getTextContent().trim());
        android.graphics.Bitmap image = BitmapFactory.decodeStream(stream);
        stream.close();
        new Canvas(backgroundBitmap.getBitmap()).drawBitmap(image, null, new Rect(0, 0, collage.width, collage.height), new Paint(Paint.FILTER_BITMAP_FLAG));
        // Only the copy drawn into backgroundBitmap is kept, so the decoded image is freed at
        // once.
        image.recycle();
        collage.background = collage.scene.newBitmapLayer();
        collage.background.setBitmap(backgroundBitmap);

        // photo slots: flood fills of the layout image
        stream = openPackFile(filesDir, assets, pack, XML.child(XML.child(template, "layout-mask"), "image").getTextContent().trim());
        AndroidBitmap layout = AndroidBitmap.decodeStream(context, stream);
        stream.close();
        List<Element> slotElements = XML.children(template, "photoslot");
        collage.slots = new Photoslot[slotElements.size()];
        for (int i = 0; i < collage.slots.length; ++i) {
            Element mask = XML.child(slotElements.get(i), "mask");
            // Each slot mask matches the layout's size. A bpp of "1" selects BinaryMask; any other
            // value, a missing attribute included, selects HexMask.
            Bitmap maskBitmap = new Bitmap(context, layout.getWidth(), layout.getHeight(),
                    "1".equals(mask.getAttribute("bpp")) ? PixelFormat.BinaryMask : PixelFormat.HexMask);
            // Seeds are flood-fill starting points, in layout pixel coordinates.
            List<IntPoint> seeds = new ArrayList<>();
            for (Element seed : XML.children(mask, "seed"))
                seeds.add(new IntPoint(Integer.parseInt(seed.getAttribute("x")), Integer.parseInt(seed.getAttribute("y"))));
            FloodFill fill = new FloodFill(context);
            fill.setInput(layout);
            fill.setOutput(maskBitmap);
            fill.setSeeds(seeds);
            // tolerance, postprocessing, hold and release are all required: a missing one makes
            // parseFloat or valueOf throw.
            fill.setTolerance(Float.parseFloat(mask.getAttribute("tolerance")));
            fill.setBorderPostprocessing(FloodFill.BorderMorphology.valueOf(mask.getAttribute("postprocessing")),
                    Float.parseFloat(mask.getAttribute("hold")), Float.parseFloat(mask.getAttribute("release")));
            fill.execute();

            // Slot layers are created after the background; the fill color shows through while the
            // slot holds no photo.
            Scene.MaskedBitmapLayer layer = collage.scene.newMaskedBitmapLayer();
            layer.setMask(maskBitmap);
            layer.setFillColor(EMPTY_SLOT_COLOR);
            collage.slots[i] = new Photoslot(i, layer, maskBounds(maskBitmap), isSet(slotElements.get(i), "colorizable"));
        }
        // The layout image serves only mask generation, so it is freed once all slots are filled.
        Bitmap.recycle(layout);
        collage.photoFiles = new String[collage.slots.length];
        collage.imageTransforms = new AffineMapping[collage.slots.length];

        // foreground, hit only where it is drawn so that it does not hide the slots from taps
        Element foreground = XML.child(template, "foreground");
        if (foreground != null) {
            stream = openPackFile(filesDir, assets, pack, XML.child(foreground, "image").getTextContent().trim());
            AndroidBitmap foregroundBitmap = AndroidBitmap.decodeStream(context, stream);
            stream.close();
            int w = foregroundBitmap.getWidth(), h = foregroundBitmap.getHeight();
            int[] pixels = new int[w * h];
            foregroundBitmap.getBitmap().getPixels(pixels, 0, w, 0, 0, w, h);
            for (int i = 0; i < pixels.length; ++i)
                pixels[i] = (pixels[i] >>> 24) != 0 ? 0xFFFFFFFF : 0xFF000000;
            Bitmap foregroundMask = new Bitmap(context, w, h, PixelFormat.BinaryMask);
            foregroundMask.getBitmap().setPixels(pixels, 0, w, 0, 0, w, h);
            Scene.MaskedBitmapLayer layer = collage.scene.newMaskedBitmapLayer();
            layer.setBitmap(foregroundBitmap);
            // The foreground layer is created after the slot layers, so it lies above them in
            // creation order.
            layer.setMask(foregroundMask);
        }

        // a background named by the template, e.g. a texture
        Colorizer.Mode mode = Colorizer.getMode(XML.child(XML.child(background, "user-data"), "image").getTextContent().trim());
        if (mode != null && collage.colorizableBackground)
            new Colorizer(context, assets, filesDir).apply(collage, mode);
        return collage;
    }

    /**
     * Builds the collage of a saved project and takes its state: adjustments, photo file names,
     * their mappings and the colorization, which is applied. The photos are not loaded.
     */
    public static Collage createFromState(File filesDir, AssetManager assets, Context context, String stateXml) throws Exception {
        // The pack and model attributes choose the template, so the version check and all template
        // parsing apply to projects too.
        Element root = XML.parse(new ByteArrayInputStream(stateXml.getBytes("UTF-8"))).getDocumentElement();
        Collage collage = createFromTemplate(filesDir, assets, context, root.getAttribute("pack"), root.getAttribute("model"));
        // Adjustments go into the LinkedHashMap in document order; a repeated name keeps the later
        // value.
        for (Element adjustment : XML.children(root, "adjustment"))
            collage.adjustments.put(adjustment.getAttribute("name"), Float.parseFloat(adjustment.getAttribute("value")));
        for (Element slot : XML.children(root, "photoslot")) {
            // The id is used directly as an array index, so an id at or beyond the template's slot
            // count throws ArrayIndexOutOfBoundsException.
            int id = Integer.parseInt(slot.getAttribute("id"));
            if (slot.hasAttribute("photo"))
                collage.photoFiles[id] = slot.getAttribute("photo");
            Element mapping = XML.child(slot, "mapping");
            // The mapping is optional, but when present all six attributes must parse as floats.
            if (mapping != null) {
                AffineMapping transform = new AffineMapping();
                transform.a11 = Float.parseFloat(mapping.getAttribute("a11"));
                transform.a12 = Float.parseFloat(mapping.getAttribute("a12"));
                transform.a21 = Float.parseFloat(mapping.getAttribute("a21"));
                transform.a22 = Float.parseFloat(mapping.getAttribute("a22"));
                transform.x = Float.parseFloat(mapping.getAttribute("x"));
                transform.y = Float.parseFloat(mapping.getAttribute("y"));
                collage.imageTransforms[id] = transform;
            }
        }
        Element colorization = XML.child(root, "colorization");
        if (colorization != null) {
            collage.colorization = colorization.getTextContent();
            // The string is stored in the collage before restore is called, since restore receives
            // only the collage.
            new Colorizer(context, assets, filesDir).restore(collage);
        }
        return collage;
    }

    /**
     * Returns the names of the models of a pack.
     */
    public static List<String> getModelNames(File filesDir, AssetManager assets, String pack) throws Exception {
        List<String> names = new ArrayList<>();
        for (Element element : readModels(filesDir, assets, pack))
            names.add(element.getAttribute("name"));
        return names;
    }

    /**
     * Parses the pack's models.xml and returns its collage elements; createFromTemplate and
     * getModelNames both read models this way.
     */
    private static List<Element> readModels(File filesDir, AssetManager assets, String pack) throws Exception {
        InputStream stream = openPackFile(filesDir, assets, pack, MODELS_FILE);
        Document models = XML.parse(stream);
        stream.close();
        return XML.children(models.getDocumentElement(), "collage");
    }

    private static InputStream openPackFile(File filesDir, AssetManager assets, String pack, String name) throws IOException {
        // A folder under filesDir counts only if it holds models.xml, and then every file of that
        // pack is read from it. For example, with filesDir/collage-models/x/models.xml present,
        // pack x's images also come from that folder; otherwise everything comes from assets under
        // collage-models/x/.
        File folder = new File(new File(filesDir, MODELS_FOLDER), pack);
        if (new File(folder, MODELS_FILE).exists())
            return new FileInputStream(new File(folder, name));
        return assets.open(MODELS_FOLDER + "/" + pack + "/" + name);
    }

    /**
     * Only the exact value "yes" counts; a missing attribute reads as "" and gives false.
     */
    private static boolean isSet(Element element, String attribute) {
        return "yes".equals(element.getAttribute(attribute));
    }

    /**
     * Returns the text of the option in the device language, else the English one, else null.
     */
    private static String pickOption(Element options) {
        // The first option in the device language is returned at once. Failing that, the last "en"
        // option seen is returned.
        if (options == null)
            return null;
        String english = null;
        for (Element option : XML.children(options, "option")) {
            if (option.getAttribute("lang").equals(Locale.getDefault().getLanguage()))
                return option.getTextContent().trim();
            if (option.getAttribute("lang").equals("en"))
                english = option.getTextContent().trim();
        }
        return english;
    }

    /**
     * Returns the bounding box of the set pixels of a mask, in units of the mask width.
     */
    private static RectF maskBounds(Bitmap mask) {
        int w = mask.getWidth(), h = mask.getHeight();
        // The box starts inverted (left = w, right = -1), so the first set pixel replaces every
        // bound.
        int left = w, top = h, right = -1, bottom = -1;
        int[] row = new int[w];
        for (int y = 0; y < h; ++y) {
            mask.getBitmap().getPixels(row, 0, w, 0, y, w, 1);
            for (int x = 0; x < w; ++x)
                if ((row[x] & 0xFF0000) != 0) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    // Rows are scanned top to bottom, so the last row with a set pixel is the
                    // bottom.
                    bottom = y;
                }
        }
        // All four bounds are divided by the width, so heights share the same unit. For example, a
        // 200x100 mask set over x 50..149 and y 20..79 gives (0.25, 0.1, 0.75, 0.4). An empty mask
        // gives the inverted box (1, h/w, 0, 0).
        return new RectF((float) left / w, (float) top / w, (float) (right + 1) / w, (float) (bottom + 1) / w);
    }

    public Context getContext() {
        return context;
    }

    public Scene getScene() {
        return scene;
    }

    public Scene.BitmapLayer getBackgroundLayer() {
        return background;
    }

    public String getPack() {
        return pack;
    }

    public String getModel() {
        return model;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getSlotCount() {
        return slots.length;
    }

    public int getPhotoslotCount() {
        return slots.length;
    }

    public Photoslot getPhotoslot(int id) {
        return slots[id];
    }

    public Photoslot getSelectedPhotoslot() {
        // Returns null until a slot is selected.
        return selectedSlot < 0 ? null : slots[selectedSlot];
    }

    public Photoslot selectPhotoslot(int id) {
        selectedSlot = id;
        return slots[id];
    }

    /**
     * Selects the slot shown by a scene layer; returns null, keeping the selection, when the layer
     * is not a slot.
     */
    public Photoslot selectPhotoslot(Scene.Layer layer) {
        // Matches by layer identity and stops at the first slot that owns the layer.
        for (Photoslot slot : slots)
            if (slot.getPhotoLayer() == layer) {
                selectedSlot = slot.getPhotoslotID();
                return slot;
            }
        return null;
    }

    /**
     * A slot counts as empty when no photo is loaded into it; whether a photo file is recorded in
     * the state does not matter.
     */
    public ArrayList<Photoslot> getEmptySlotsList() {
        ArrayList<Photoslot> list = new ArrayList<>();
        for (Photoslot slot : slots)
            if (!slot.isPhotoLoaded())
                list.add(slot);
        return list;
    }

    public int getEmptySlotsCount() {
        return getEmptySlotsList().size();
    }

    public String getUserTip() {
        return userTip;
    }

    public boolean isAutocollageAllowed() {
        return autocollage;
    }

    public boolean hasColorizableSlots() {
        for (Photoslot slot : slots)
            if (slot.isColorizable())
                return true;
        return false;
    }

    public boolean hasColorizableBackground() {
        return colorizableBackground;
    }

    public boolean isCustomBackgroundAllowed() {
        return customBackgroundAllowed;
    }

    public boolean isCornerRadiusAdjustable() {
        return cornerRadiusAdjustable;
    }

    public boolean isBorderWidthAdjustable() {
        return borderWidthAdjustable;
    }

    public boolean isBorderSlopeAdjustable() {
        return borderSlopeAdjustable;
    }

    //
    // Project state
    //

    /**
     * The user's photo file of a slot, relative to filesDir; null when it has none.
     */
    public synchronized String getUserPhotoFileName(Photoslot slot) {
        return photoFiles[slot.getPhotoslotID()];
    }

    public synchronized void stateAddPhotoToPhotoslot(Photoslot slot, String fileName) {
        photoFiles[slot.getPhotoslotID()] = fileName;
    }

    public synchronized void stateRemoveUserPhoto(Photoslot slot) {
        photoFiles[slot.getPhotoslotID()] = null;
    }

    /**
     * Keeps the slot photo's current image transform in the state.
     */
    public synchronized void stateSaveImageTransform(Photoslot slot) {
        // Stored as returned by getPhotoTransform. stateGetImageTransform always hands out a fresh
        // copy, so readers cannot alter the saved entry.
        imageTransforms[slot.getPhotoslotID()] = slot.getPhotoTransform();
    }

    public synchronized void removeImageTransform(Photoslot slot) {
        imageTransforms[slot.getPhotoslotID()] = null;
    }

    /**
     * The saved image transform of a slot's photo, or null.
     */
    public synchronized AffineMapping stateGetImageTransform(Photoslot slot) {
        AffineMapping transform = imageTransforms[slot.getPhotoslotID()];
        return transform == null ? null : new AffineMapping(transform);
    }

    /**
     * An adjustment ("hue_offset", "brightness", "saturation"; fractions 0..1), or the default
     * when it was never saved.
     */
    public synchronized float stateGetCollageAdjustment(String key, float defaultValue) {
        // Returns defaultValue for a key never saved; for example, "brightness" with no saved
        // value returns the caller's default.
        Float value = adjustments.get(key);
        return value == null ? defaultValue : value;
    }

    public synchronized void stateSaveCollageAdjustment(String key, float value) {
        adjustments.put(key, value);
    }

    public synchronized String stateGetColorization() {
        return colorization;
    }

    public synchronized void stateSaveColorization(String colorization) {
        this.colorization = colorization;
    }

    /**
     * Returns the project document: template, adjustments, colorization, slot photos and mappings.
     */
    public synchronized String getStateXml() {
        Document document = XML.newDocument();
        Element root = XML.append(document, document, "project");
        root.setAttribute("pack", pack);
        root.setAttribute("model", model);
        for (Map.Entry<String, Float> entry : adjustments.entrySet()) {
            Element adjustment = XML.append(document, root, "adjustment");
            adjustment.setAttribute("name", entry.getKey());
            // Float.toString output parses back with parseFloat in createFromState.
            adjustment.setAttribute("value", Float.toString(entry.getValue()));
        }
        if (colorization != null)
            XML.append(document, root, "colorization").setTextContent(colorization);
        // Only a slot with a photo file or a mapping gets an element. Its id is written out, so
        // reading it back fills the same slot.
        for (int i = 0; i < slots.length; ++i)
            if (photoFiles[i] != null || imageTransforms[i] != null) {
                Element slot = XML.append(document, root, "photoslot");
                slot.setAttribute("id", Integer.toString(i));
                if (photoFiles[i] != null)
                    slot.setAttribute("photo", photoFiles[i]);
                AffineMapping transform = imageTransforms[i];
                if (transform != null) {
                    Element mapping = XML.append(document, slot, "mapping");
                    mapping.setAttribute("a11", Float.toString(transform.a11));
                    mapping.setAttribute("a12", Float.toString(transform.a12));
                    mapping.setAttribute("a21", Float.toString(transform.a21));
                    mapping.setAttribute("a22", Float.toString(transform.a22));
                    mapping.setAttribute("x", Float.toString(transform.x));
                    mapping.setAttribute("y", Float.toString(transform.y));
                }
            }
        return XML.toString(document);
    }
}
