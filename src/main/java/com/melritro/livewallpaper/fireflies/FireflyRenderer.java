/*
 * Draws a layered firefly scene with OpenGL ES 1.x from state kept in a FireflyThread. The
 * constructor only stores sizes, resources and the device memory class. a(GL10) creates the
 * TextureLoader, builds the room texture and every SpriteQuad, and must run before setRoomType or
 * any frame. a(GL10, int, int) sets an orthographic projection, and b(GL10) draws one frame,
 * reading the scene's flies, lamp arrays and positions on each call while the protected fields
 * choose what is drawn and how bright. release drops the loader, scene and resources, after which
 * b and setRoomType would dereference null.
 */
package com.melritro.livewallpaper.fireflies;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.opengl.GLU;

import javax.microedition.khronos.opengles.GL10;

/**
 * Draws one frame from the state held by scene: the background, four lamp layers with flies sorted
 * by depth between them, and the main lamp with its battery glow and percent label. The fly arrays
 * have 100 slots, so scene.flyCount must not exceed 100.
 */
final class FireflyRenderer implements net.rbgrn.opengl.i {

    /**
     * Created in a(GL10); draws the repeated fly quad and the repeated lamp and glow quads in b.
     */
    private SpriteBatch spriteBatch;
    /**
     * Per-frame snapshot of the first scene.flyCount references from scene.flies, which b then
     * splits into the five bucket arrays below; slots past the count keep stale references and are
     * never read.
     */
    private FireflyParticle[] visibleFlies = new FireflyParticle[100];
    /**
     * Bucket for depth above 0.84, drawn last over every lamp layer; brightFlies, mediumFlies,
     * dimFlies and dimmestFlies take the next thresholds down, and dimmestFlies (depth 0.36 or
     * less) is drawn first.
     */
    private FireflyParticle[] brightestFlies = new FireflyParticle[100];
    private FireflyParticle[] brightFlies = new FireflyParticle[100];
    private FireflyParticle[] mediumFlies = new FireflyParticle[100];
    private FireflyParticle[] dimFlies = new FireflyParticle[100];
    private FireflyParticle[] dimmestFlies = new FireflyParticle[100];
    /**
     * Fill counts for the five buckets, brightest first, zeroed at the start of every lit frame; a
     * byte is wide enough because no count can exceed the 100 copied flies.
     */
    private byte[] bucketCounts = new byte[5];
    /**
     * Must stay in descending order, because a fly goes to the first bucket whose threshold its
     * depth exceeds. The test is strict: depth 0.84 lands in the second bucket and 0.70 also lands
     * there.
     */
    private float[] brightnessThresholds = {0.84f, 0.68f, 0.52f, 0.36f};
    private SpriteQuad background;
    /**
     * Built in a(GL10) and repeated 100 times, matching the slot count of the fly arrays.
     */
    private SpriteQuad fly;
    /**
     * Index 0 is the main lamp, drawn alone under its own translate and rotate; indices 1 to 3 are
     * repeated once per lamp in scene.lamps2, lamps3 and lamps4.
     */
    private SpriteQuad[] lamps = new SpriteQuad[4];
    private SpriteQuad[] lampGlows = new SpriteQuad[4];
    /**
     * Replace lampGlows[0] on a lit main lamp as batteryLevel falls: index 0 for 60 to 79, then 1
     * to 4 for 40 to 59, 30 to 39, 20 to 29 and 10 to 19.
     */
    private SpriteQuad[] batteryGlows = new SpriteQuad[5];
    /**
     * Chosen by batteryLevel: index 0 below 5, indices 1 to 4 from 5, 10, 15 and 20, and indices 5
     * to 12 from 30 up to 100 in steps of ten.
     */
    private SpriteQuad[] percentNumbers = new SpriteQuad[13];

    /**
     * When true, b interleaves depth-sorted flies with the four lamp layers; when false, it draws
     * only the background and one pass of all flies.
     */
    protected boolean lampsOn = true;
    /**
     * blendFlies and multiColour are passed unchanged into every drawFlies call.
     */
    protected boolean blendFlies = true;
    protected boolean multiColour = false;

    /**
     * With showBattery false a lit main lamp always gets lampGlows[0] and no percent label;
     * showPercent is only checked inside the showBattery branch.
     */
    protected boolean showBattery = true;
    protected boolean showPercent = true;
    /**
     * Levels above 100 draw the 100 label and negative levels draw the index 0 label.
     */
    protected int batteryLevel = 100;
    /**
     * Multiplies the background's RGB through glColor4f, so 0.5 halves it; lampBrightness does the
     * same for every lamp layer.
     */
    protected float backgroundBrightness = 1.0f;
    protected float lampBrightness = 1.0f;

    /**
     * Read once in the constructor; a value of 12 or less makes loadRoomBitmap decode as RGB_565.
     */
    private int memoryClass;
    private TextureLoader textureLoader;
    // Textures
    private int atlasTexture;
    /**
     * Holds the room image with the atlas1 image drawn over its bottom rows; bound for the
     * background, battery glows 1 to 4 and the percent label.
     */
    private int roomTexture;
    private FireflyThread scene;
    private Resources resources;
    /**
     * 0 selects the trophy room and any other value the hallway; the byte cast keeps the low eight
     * bits, so 256 becomes 0.
     */
    protected byte roomType;
    private final int width;
    private final int height;

    /**
     * Does no GL work; textures and quads wait for a(GL10), which is also the only user of width
     * and height.
     */
    public FireflyRenderer(final FireflyThread scene, final Context context, final int width, final int height, final int roomType) {
        super();
        this.scene = scene;
        this.resources = context.getResources();
        this.memoryClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        this.width = width;
        this.height = height;
        this.roomType = (byte) roomType;
    }

    /**
     * Releases the loader's textures once; the second call finds it null and skips that step.
     */
    public final void release() {
        if (textureLoader != null) {
            textureLoader.release();
            textureLoader = null;
        }
        scene = null;
        resources = null;
    }

    /**
     * Needs the loader from a(GL10): the old room texture is deleted first, then the other room is
     * decoded and uploaded into roomTexture.
     */
    public final void setRoomType(final int roomType) {
        textureLoader.deleteTexture(roomTexture);
        this.roomType = (byte) roomType;
        if (this.roomType == 0) {
            loadRoomBitmap(R.drawable.trophyroom);
        } else {
            loadRoomBitmap(R.drawable.hallway);
        }
    }

    /**
     * Loads the room bitmap, draws the atlas over its bottom part and uploads
     * the result as a single texture.
     *
     * @param res drawable resource id of the room
     * @return whether the texture was uploaded
     */
    private boolean loadRoomBitmap(final int res) {
        final BitmapFactory.Options opts = new BitmapFactory.Options();
        // Density scaling is turned off so the bitmap keeps the resource's pixel size, which the
        // fixed 1024 coordinates below rely on.
        opts.inScaled = false;
        opts.inDensity = 0;
        opts.inTargetDensity = 0;
        opts.inPurgeable = true;
        opts.inInputShareable = true;
        // RGB_565 uses two bytes a pixel against four, lowering the peak while the first decode is
        // held.
        if (memoryClass <= 12) {
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
        } else {
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        }

        final Bitmap decoded = BitmapFactory.decodeResource(resources, res, opts);
        // A mutable ARGB_8888 copy is needed because Canvas only draws into mutable bitmaps and
        // the clear below needs an alpha channel; the decoded original is recycled at once.
        final Bitmap room = decoded.copy(Bitmap.Config.ARGB_8888, true);
        decoded.recycle();
        System.gc();
        final Bitmap atlas = BitmapFactory.decodeResource(resources, R.drawable.atlas1, opts);
        final Canvas canvas = new Canvas(room);
        final Paint pp = new Paint();
        pp.setAlpha(0);
        // DST_IN keeps the destination times the source alpha, and alpha 0 makes that zero, so the
        // rectangle becomes fully transparent; the atlas drawn next then shows its own
        // transparency there instead of room pixels. With an atlas 256 pixels tall, rows 768 to
        // 1024 are cleared and refilled.
        pp.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawRect(0, 1024 - atlas.getHeight(), 1024, 1024, pp);
        canvas.drawBitmap(atlas, 0, 1024 - atlas.getHeight(), new Paint());
        atlas.recycle();
        System.gc();

        if (room != null) {
            // With no textureLoader nothing is uploaded, roomTexture keeps its old value and the
            // room bitmap is not recycled.
            if (textureLoader != null) {
                this.roomTexture = textureLoader.uploadBitmap(room);
                room.recycle();
                System.gc();
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Sets fixed GL state, creates the loader and sprite batch, loads both textures, then builds
     * every SpriteQuad from resource int arrays and scene lamp data. Depth testing is off, so b's
     * draw order alone decides what covers what.
     */
    @Override
    public final void a(final GL10 gl) {
        gl.glDisable(GL10.GL_DEPTH_TEST);
        gl.glEnable(GL10.GL_BLEND);
        gl.glEnable(GL10.GL_LINE_SMOOTH);
        gl.glClearColor(0f, 0f, 0f, 1f);
        // Must exist before loadRoomBitmap runs, or nothing is uploaded and roomTexture stays
        // unset.
        textureLoader = new TextureLoader(gl, resources);

        spriteBatch = new SpriteBatch();
        if (this.roomType == 0) {
            loadRoomBitmap(R.drawable.trophyroom);
        } else {
            loadRoomBitmap(R.drawable.hallway);
        }
        atlasTexture = textureLoader.loadAtlas();
        // The larger screen side: at 1080 by 1920 it is 1920, giving the label row posY of 1075.2.
        final int scaleFactor = (height > width) ? height : width;
        final float mScale = DisplayScale.scale;
        background = new SpriteQuad(resources.getIntArray(R.array.background)).setAnchor((byte) 0, true).prepareUvBuffer();
        fly = new SpriteQuad(resources.getIntArray(R.array.fly)).setAnchor((byte) 4, false);
        fly.repeat(100);
        lamps[0] = new SpriteQuad(resources.getIntArray(R.array.lamp1));
        lamps[0].setAnchor((byte) 1, true);
        lamps[0].prepareUvBuffer();
        // lamp glow is in place relative to the lamp
        lampGlows[0] = new SpriteQuad(resources.getIntArray(R.array.lamp1_glow));
        // The glow sits at the scene's glow offset less half the lamp width; with glowX 30 and a
        // width of 80 it is shifted to x of -10.
        lampGlows[0].setAnchor((byte) 0, true).translate(scene.mainLamps[0].glowX - lamps[0].width * 0.5f, scene.mainLamps[0].glowY).prepareUvBuffer();
        lamps[1] = new SpriteQuad(resources.getIntArray(R.array.lamp2));
        // Every lamp in a group reuses the first lamp's glow offset, so scene.lamps2, lamps3 and
        // lamps4 must each hold at least one lamp.
        lamps[1].setAnchor((byte) 1, false).repeat(scene.lamps2.length);
        lampGlows[1] = new SpriteQuad(resources.getIntArray(R.array.lamp2_glow));
        lampGlows[1].setAnchor((byte) 0, true).translate(scene.lamps2[0].glowX - lamps[1].width * 0.5f, scene.lamps2[0].glowY).repeat(scene.lamps2.length);
        lamps[2] = new SpriteQuad(resources.getIntArray(R.array.lamp3));
        lamps[2].setAnchor((byte) 1, false).repeat(scene.lamps3.length);
        lampGlows[2] = new SpriteQuad(resources.getIntArray(R.array.lamp3_glow));
        lampGlows[2].setAnchor((byte) 0, true).translate(scene.lamps3[0].glowX - lamps[2].width * 0.5f, scene.lamps3[0].glowY).repeat(scene.lamps3.length);
        lamps[3] = new SpriteQuad(resources.getIntArray(R.array.lamp4));
        lamps[3].setAnchor((byte) 1, false).repeat(scene.lamps4.length);
        lampGlows[3] = new SpriteQuad(resources.getIntArray(R.array.lamp4_glow));
        lampGlows[3].setAnchor((byte) 0, true).translate(scene.lamps4[0].glowX - lamps[3].width * 0.5f, scene.lamps4[0].glowY).repeat(scene.lamps4.length);
        final int[] lamp1 = resources.getIntArray(R.array.lamp1);
        final float posY = scaleFactor * 0.56f;
        final float lampHalfWidth = lamps[0].width * 0.5f;
        // Each label is shifted by percentScale times the gap between element 2 of lamp1 and of
        // its own array, less half the lamp width; with mScale 2, values 100 and 40 and a width of
        // 80 that gives 1.2 * 60 - 40 = 32.
        final float percentScale = mScale * 0.6f;
        int[] data = resources.getIntArray(R.array.nu0);
        percentNumbers[0] = new SpriteQuad(data).setAnchor((byte) 0, true);
        percentNumbers[0].translate(percentScale * (lamp1[2] - data[2]) - lampHalfWidth, posY).prepareUvBuffer();
        data = resources.getIntArray(R.array.nu5);
        percentNumbers[1] = new SpriteQuad(data).setAnchor((byte) 0, true);
        percentNumbers[1].translate(percentScale * (lamp1[2] - data[2]) - lampHalfWidth, posY).prepareUvBuffer();
        data = resources.getIntArray(R.array.nu10);
        percentNumbers[2] = new SpriteQuad(data).setAnchor((byte) 0, true);
        percentNumbers[2].translate(percentScale * (lamp1[2] - data[2]) - lampHalfWidth, posY).prepareUvBuffer();
        data = resources.getIntArray(R.array.nu15);
        percentNumbers[3] = new SpriteQuad(data).setAnchor((byte) 0, true);
        percentNumbers[3].translate(percentScale * (lamp1[2] - data[2]) - lampHalfWidth, posY).prepareUvBuffer();
        data = resources.getIntArray(R.array.nu20);
        percentNumbers[4] = new SpriteQuad(data).setAnchor((byte) 0, true);
        percentNumbers[4].translate(percentScale * (lamp1[2] - data[2]) - lampHalfWidth, posY).prepareUvBuffer();
        data = resources.getIntArray(R.array.nu30);
        percentNumbers[5] = new SpriteQuad(data).setAnchor((byte) 0, true);
        percentNumbers[5].translate(percentScale * (lamp1[2] - data[2]) - lampHalfWidth, posY).prepareUvBuffer();
        data = resources.getIntArray(R.array.nu40);
        percentNumbers[6] = new SpriteQuad(data).setAnchor((byte) 0, true);
        percentNumbers[6].translate(percentScale * (lamp1[2] - data[2]) - lampHalfWidth, posY).prepareUvBuffer();
        data = resources.getIntArray(R.array.nu50);
        percentNumbers[7] = new SpriteQuad(data).setAnchor((byte) 0, true);
        percentNumbers[7].translate(percentScale * (lamp1[2] - data[2]) - lampHalfWidth, posY).prepareUvBuffer();
        data = resources.getIntArray(R.array.nu60);
        percentNumbers[8] = new SpriteQuad(data).setAnchor((byte) 0, true);
        percentNumbers[8].translate(percentScale * (lamp1[2] - data[2]) - lampHalfWidth, posY).prepareUvBuffer();
        data = resources.getIntArray(R.array.nu70);
        percentNumbers[9] = new SpriteQuad(data).setAnchor((byte) 0, true);
        percentNumbers[9].translate(percentScale * (lamp1[2] - data[2]) - lampHalfWidth, posY).prepareUvBuffer();
        data = resources.getIntArray(R.array.nu80);
        percentNumbers[10] = new SpriteQuad(data).setAnchor((byte) 0, true);
        percentNumbers[10].translate(percentScale * (lamp1[2] - data[2]) - lampHalfWidth, posY).prepareUvBuffer();
        data = resources.getIntArray(R.array.nu90);
        percentNumbers[11] = new SpriteQuad(data).setAnchor((byte) 0, true);
        percentNumbers[11].translate(percentScale * (lamp1[2] - data[2]) - lampHalfWidth, posY).prepareUvBuffer();
        data = resources.getIntArray(R.array.nu100);
        percentNumbers[12] = new SpriteQuad(data).setAnchor((byte) 0, true);
        percentNumbers[12].translate(percentScale * (lamp1[2] - data[2]) - lampHalfWidth, posY).prepareUvBuffer();
        data = resources.getIntArray(R.array.battery_glow1);
        batteryGlows[0] = new SpriteQuad(data).setAnchor((byte) 0, true);
        batteryGlows[0].prepareUvBuffer();
        // Each battery glow has its own pair of factors on elements 2 and 3 of its array; with
        // mScale 1, lamp1[2] 100, data[2] 50 and a width of 80, posX is 100 - 39.4 - 40 = 20.6.
        float posX = mScale * (lamp1[2] - data[2] * 0.788f) - lampHalfWidth;
        final float posY3 = mScale * (lamp1[3] - data[3] * 0.82f);
        batteryGlows[0].translate(posX, posY3);
        data = resources.getIntArray(R.array.battery_glow2);
        batteryGlows[1] = new SpriteQuad(data).setAnchor((byte) 0, true);
        batteryGlows[1].prepareUvBuffer();
        posX = mScale * (lamp1[2] - data[2] * 0.93f) - lampHalfWidth;
        final float posY8 = mScale * (lamp1[3] - data[3] * 0.89f);
        batteryGlows[1].translate(posX, posY8);
        data = resources.getIntArray(R.array.battery_glow3);
        batteryGlows[2] = new SpriteQuad(data).setAnchor((byte) 0, true);
        batteryGlows[2].prepareUvBuffer();
        posX = mScale * (lamp1[2] - data[2] * 0.98f) - lampHalfWidth;
        final float posY7 = mScale * (lamp1[3] - data[3] * 0.923f);
        batteryGlows[2].translate(posX, posY7);
        data = resources.getIntArray(R.array.battery_glow4);
        batteryGlows[3] = new SpriteQuad(data).setAnchor((byte) 0, true);
        batteryGlows[3].prepareUvBuffer();
        posX = mScale * (lamp1[2] - data[2] * 0.987f) - lampHalfWidth;
        final float posY6 = mScale * (lamp1[3] - data[3] * 0.923f);
        batteryGlows[3].translate(posX, posY6);
        data = resources.getIntArray(R.array.battery_glow5);
        batteryGlows[4] = new SpriteQuad(data).setAnchor((byte) 0, true);
        batteryGlows[4].prepareUvBuffer();
        posX = mScale * (lamp1[2] - data[2] * 1.332f) - lampHalfWidth;
        final float posY5 = mScale * (lamp1[3] - data[3] * 1.435f);
        batteryGlows[4].translate(posX, posY5);
        // Enabled once here; b relies on texturing and both client arrays staying on.
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
    }

    /**
     * Avoids a zero height, then fits an orthographic view whose y axis grows downward.
     */
    @Override
    public final void a(final GL10 gl, final int w, int h) {
        if (h == 0) {
            h = 1;
        }
        gl.glViewport(0, 0, w, h);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        if (h > w) {
            // Portrait maps the viewport one to one, origin top left.
            GLU.gluOrtho2D(gl, 0, w, h, 0);
        } else {
            final int diff = w - h;
            // Landscape shows a band h units tall, shifted down by half the width surplus: at 1920
            // by 1080 the surplus is 840, so y runs from 420 to 1500.
            GLU.gluOrtho2D(gl, 0, w, h + diff / 2f, diff / 2f);
        }
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
    }

    /**
     * Draws one frame in painter's order; the blend function flips between additive SRC_ALPHA, ONE
     * for flies and ONE, ONE_MINUS_SRC_ALPHA for lamps.
     */
    @Override
    public final void b(final GL10 gl) {
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
        gl.glLoadIdentity();
        // Background is written opaque (ONE, ZERO), tinted by backgroundBrightness and offset by
        // the scene's backgroundPosition.
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ZERO);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, roomTexture);
        gl.glTranslatef(scene.backgroundPosition.positionX, scene.backgroundPosition.positionY, 0f);
        gl.glColor4f(backgroundBrightness, backgroundBrightness, backgroundBrightness, 1f);
        TextureLoader.drawQuad(gl, background);
        // Resets the tint so the atlas draws after it are not dimmed by backgroundBrightness.
        gl.glColor4f(1f, 1f, 1f, 1f);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, atlasTexture);
        if (lampsOn) {
            // Drops the background translation before the flies and lamp groups are drawn.
            gl.glLoadIdentity();
            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
            // Throws if flyCount exceeds the 100 slots of visibleFlies.
            System.arraycopy(scene.flies, 0, visibleFlies, 0, scene.flyCount);
            for (int i = 0; i < 5; i++) {
                bucketCounts[i] = 0;
            }
            // A fly whose depth is 0.5 fails the first three tests and passes 0.36, so it goes to
            // dimFlies and is drawn after the fourth lamp group.
            for (int i = 0; i < scene.flyCount; i++) {
                if (visibleFlies[i].depth > brightnessThresholds[0]) {
                    brightestFlies[bucketCounts[0]] = visibleFlies[i];
                    bucketCounts[0]++;
                } else if (visibleFlies[i].depth > brightnessThresholds[1]) {
                    brightFlies[bucketCounts[1]] = visibleFlies[i];
                    bucketCounts[1]++;
                } else if (visibleFlies[i].depth > brightnessThresholds[2]) {
                    mediumFlies[bucketCounts[2]] = visibleFlies[i];
                    bucketCounts[2]++;
                } else if (visibleFlies[i].depth > brightnessThresholds[3]) {
                    dimFlies[bucketCounts[3]] = visibleFlies[i];
                    bucketCounts[3]++;
                } else {
                    dimmestFlies[bucketCounts[4]] = visibleFlies[i];
                    bucketCounts[4]++;
                }
            }
            // dimmest flies draw first
            spriteBatch.drawFlies(gl, fly, dimmestFlies, bucketCounts[4], blendFlies, multiColour);
            // The tint is set before each lamp group so lamps follow lampBrightness.
            gl.glColor4f(lampBrightness, lampBrightness, lampBrightness, 1.0f);
            gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
            spriteBatch.drawLamps(gl, lamps[3], scene.lamps4);
            spriteBatch.drawGlows(gl, lampGlows[3], scene.lamps4);
            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
            spriteBatch.drawFlies(gl, fly, dimFlies, bucketCounts[3], blendFlies, multiColour);
            gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
            gl.glColor4f(lampBrightness, lampBrightness, lampBrightness, 1.0f);
            spriteBatch.drawLamps(gl, lamps[2], scene.lamps3);
            spriteBatch.drawGlows(gl, lampGlows[2], scene.lamps3);
            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
            spriteBatch.drawFlies(gl, fly, mediumFlies, bucketCounts[2], blendFlies, multiColour);
            gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
            gl.glColor4f(lampBrightness, lampBrightness, lampBrightness, 1.0f);
            spriteBatch.drawLamps(gl, lamps[1], scene.lamps2);
            spriteBatch.drawGlows(gl, lampGlows[1], scene.lamps2);
            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
            spriteBatch.drawFlies(gl, fly, brightFlies, bucketCounts[1], blendFlies, multiColour);
            gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
            gl.glColor4f(lampBrightness, lampBrightness, lampBrightness, 1.0f);
            // The main lamp's quads share this transform, so its glow, battery glow and label all
            // swing with its rotation, converted from radians.
            gl.glTranslatef(scene.mainLamps[0].positionX, scene.mainLamps[0].positionY, 0f);
            gl.glRotatef((float) Math.toDegrees(scene.mainLamps[0].rotation), 0, 0, 1);
            TextureLoader.drawQuad(gl, lamps[0]);
            // At level 47 a lit lamp gets batteryGlows[1]; below 10 no glow is drawn, though the
            // label still is.
            if (showBattery) {
                if (scene.mainLamps[0].lit) {
                    if (batteryLevel >= 80) {
                        // 100% - 80%
                        TextureLoader.drawQuad(gl, lampGlows[0]);
                    } else if (batteryLevel >= 60) {
                        // 79% - 60%
                        TextureLoader.drawQuad(gl, batteryGlows[0]);
                    } else if (batteryLevel >= 40) {
                        // 59% - 40%
                        gl.glBindTexture(GL10.GL_TEXTURE_2D, roomTexture);
                        // Bound because this quad's texture lies in the atlas pixels copied into
                        // the room texture.
                        TextureLoader.drawQuad(gl, batteryGlows[1]);
                    } else if (batteryLevel >= 30) {
                        // 39% - 30%
                        gl.glBindTexture(GL10.GL_TEXTURE_2D, roomTexture);
                        TextureLoader.drawQuad(gl, batteryGlows[2]);
                    } else if (batteryLevel >= 20) {
                        // 29% - 20%
                        gl.glBindTexture(GL10.GL_TEXTURE_2D, roomTexture);
                        TextureLoader.drawQuad(gl, batteryGlows[3]);
                    } else if (batteryLevel >= 10) {
                        // 19% - 10%
                        gl.glBindTexture(GL10.GL_TEXTURE_2D, roomTexture);
                        TextureLoader.drawQuad(gl, batteryGlows[4]);
                    }
                }
                // Drawn whether or not the lamp is lit; level 12 selects percentNumbers[2].
                if (showPercent) {
                    gl.glBindTexture(GL10.GL_TEXTURE_2D, roomTexture);
                    // Draw percent
                    if (batteryLevel >= 100) {
                        TextureLoader.drawQuad(gl, percentNumbers[12]);
                    } else if (batteryLevel >= 90) {
                        TextureLoader.drawQuad(gl, percentNumbers[11]);
                    } else if (batteryLevel >= 80) {
                        TextureLoader.drawQuad(gl, percentNumbers[10]);
                    } else if (batteryLevel >= 70) {
                        TextureLoader.drawQuad(gl, percentNumbers[9]);
                    } else if (batteryLevel >= 60) {
                        TextureLoader.drawQuad(gl, percentNumbers[8]);
                    } else if (batteryLevel >= 50) {
                        TextureLoader.drawQuad(gl, percentNumbers[7]);
                    } else if (batteryLevel >= 40) {
                        TextureLoader.drawQuad(gl, percentNumbers[6]);
                    } else if (batteryLevel >= 30) {
                        TextureLoader.drawQuad(gl, percentNumbers[5]);
                    } else if (batteryLevel >= 20) {
                        TextureLoader.drawQuad(gl, percentNumbers[4]);
                    } else if (batteryLevel >= 15) {
                        TextureLoader.drawQuad(gl, percentNumbers[3]);
                    } else if (batteryLevel >= 10) {
                        TextureLoader.drawQuad(gl, percentNumbers[2]);
                    } else if (batteryLevel >= 5) {
                        TextureLoader.drawQuad(gl, percentNumbers[1]);
                    } else {
                        TextureLoader.drawQuad(gl, percentNumbers[0]);
                    }
                }
                // Restores the atlas binding before the brightest flies are drawn.
                gl.glBindTexture(GL10.GL_TEXTURE_2D, atlasTexture);
            } else {
                // Without the battery display, a lit lamp always shows its full glow.
                if (scene.mainLamps[0].lit) {
                    TextureLoader.drawQuad(gl, lampGlows[0]);
                }
            }
            // brightest flies draw last
            gl.glLoadIdentity();
            // Back to identity and additive blending, so the brightest flies lie over the main
            // lamp.
            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
            spriteBatch.drawFlies(gl, fly, brightestFlies, bucketCounts[0], blendFlies, multiColour);
        } else {
            // With the lamps off, all flies are drawn in one unsorted additive pass over the
            // background.
            gl.glLoadIdentity();
            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
            // Reads scene.flies directly, so this pass has no 100-slot limit of its own.
            spriteBatch.drawFlies(gl, fly, scene.flies, scene.flyCount, blendFlies, multiColour);
        }
    }

}
