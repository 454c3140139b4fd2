/*
 * Renders the wallpaper scene with OpenGL ES from positions held by a MainThread object.
 * onSurfaceCreated sets GL state and builds all textures, onSurfaceChanged sets a y-down
 * orthographic projection, and onDrawFrame paints the background and then calls one of three
 * drawing methods. Depth testing is off, so pieces are drawn back to front and call order alone
 * decides what covers what. Flies use additive blending and lamps use alpha-over blending, and the
 * two modes alternate layer by layer. The lampsOn, fliesBlink and flyColor fields choose the
 * method and fly texture on each frame.
 */
package com.melritro.livewallpaper.fireflies;

import android.content.Context;
import android.content.res.Resources;
import android.opengl.GLU;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class GLRenderer implements GLWallpaperService.Renderer {
	
	final static public float per = 100f;
	/**
	 * Keeps the given width and height for texture scaling and precomputes their midpoints; res is
	 * fetched from context at once, so context must not be null.
	 */
	public GLRenderer (MainThread peli, Context context, int lev, int kor) {
		this.peli = peli;
		this.mcontext = context;
		this.res = mcontext.getResources();
		leveys = lev;
		korkeus = kor;
		centerX = (float)lev/2f;
		centerY = (float)kor/2f;
	}
	
	/**
	 * Releases the texture store and drops every reference; onDrawFrame dereferences textures and
	 * peli, so no frame may be drawn after this call.
	 */
	public void kill () {
		if (textures != null) {
			textures.kill();
		}
		textures = null;
		mcontext = null;
		peli = null;
		res = null;
	}
	
    @Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// With depth testing off, later draws simply cover earlier ones, which the back-to-front
		// order in the draw methods depends on.
		gl.glDisable(GL10.GL_DEPTH_TEST);
		gl.glEnable(GL10.GL_BLEND);
		gl.glEnable(GL10.GL_LINE_SMOOTH);
		
		// The texture store and both atlases are rebuilt on each surface creation, replacing the
		// ids held from any earlier surface.
		textures = new Textures (gl, mcontext);
		
		atlas1 = textures.loadTextureAtlas(R.drawable.atlas1);
		atlas2 = textures.loadTextureAtlas(R.drawable.atlas2);
		
		int tempy;
		// Art is scaled by the longer screen side relative to 854: on a 1080x1920 screen tempy is
		// 1920 and scale is 1920/854, about 2.25, in either orientation.
		if (korkeus > leveys)
			tempy = korkeus;
		else
			tempy = leveys;
		final float scale = tempy/854f;
		// Each resource array is passed whole to createTexture, with its third and fourth entries
		// multiplied by scale as the size arguments.
		int[] array = res.getIntArray(R.array.background);
		tausta = textures.createTexture (
				array, 
				array[2]*scale, array[3]*scale);
		
		array = res.getIntArray(R.array.fly);
		// flies holds one texture per color and is indexed by flyColor, from 0 to 3.
		flies[0] = textures.createTexture(
				array, 
				array[2]*scale, array[3]*scale);
		array = res.getIntArray(R.array.fly_red);
		flies[1] = textures.createTexture(
				array, 
				array[2]*scale, array[3]*scale);
		array = res.getIntArray(R.array.fly_green);
		flies[2] = textures.createTexture(
				array, 
				array[2]*scale, array[3]*scale);
		array = res.getIntArray(R.array.fly_blue);
		flies[3] = textures.createTexture(
				array, 
				array[2]*scale, array[3]*scale);
		
		// lamps[k] and lamp_glows[k] pair up per depth layer: index 3 is drawn with lamps4, 2 with
		// lamps3, 1 with lamps2 and 0 with lamps1.
		array = res.getIntArray(R.array.lamp1);
		lamps[0] = textures.createTexture(
				array, 
				array[2]*scale, array[3]*scale);
		array = res.getIntArray(R.array.lamp1_glow);
		lamp_glows[0] = textures.createTexture(
				array, 
				array[2]*scale, array[3]*scale);
		array = res.getIntArray(R.array.lamp2);
		lamps[1] = textures.createTexture(
				array, 
				array[2]*scale, array[3]*scale);
		array = res.getIntArray(R.array.lamp2_glow);
		lamp_glows[1] = textures.createTexture(
				array, 
				array[2]*scale, array[3]*scale);
		array = res.getIntArray(R.array.lamp3);
		lamps[2] = textures.createTexture(
				array, 
				array[2]*scale, array[3]*scale);
		array = res.getIntArray(R.array.lamp3_glow);
		lamp_glows[2] = textures.createTexture(
				array, 
				array[2]*scale, array[3]*scale);
		array = res.getIntArray(R.array.lamp4);
		lamps[3] = textures.createTexture(
				array, 
				array[2]*scale, array[3]*scale);
		array = res.getIntArray(R.array.lamp4_glow);
		lamp_glows[3] = textures.createTexture(
				array, 
				array[2]*scale, array[3]*scale);

		// Texturing and both client arrays are switched on once here and stay on for every later
		// draw.
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
	}
	
    @Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
        // A zero height would make the projection's top and bottom equal, so it is clamped to 1.
        if(height == 0) { 						
            height = 1; 						
        }
        gl.glViewport(0, 0, width, height); 	
        gl.glMatrixMode(GL10.GL_PROJECTION); 
        gl.glLoadIdentity(); 
        // Bottom is passed as height and top as 0, so y grows downward like screen coordinates.
        if (height > width) {
        	GLU.gluOrtho2D(gl, 0.0f, width, height, 0.0f);
        }
        else {
        	// In landscape the visible y range is shifted by half the width-height difference: at
        	// 1280x720, ero is 560 and y runs from 280 to 1000, still 720 units tall.
        	int ero = width-height;
        	GLU.gluOrtho2D(gl, 0.0f, width, height+ero/2f, ero/2f);
        }
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity(); 					
	}
	
    @Override
	public void onDrawFrame(GL10 gl) {
		// Each piece below builds its own transform from identity, since GL transforms otherwise
		// accumulate.
		gl.glLoadIdentity();
		// GL_ONE, GL_ZERO replaces destination pixels, so the background overwrites whatever it
		// covers without blending.
		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ZERO);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, atlas1);
		textures.setTexture(tausta);
		gl.glTranslatef(peli.tausta.x, peli.tausta.y, 0.0f);
		// drawLampsOnNoFlash never sets a color, so its flies and lamps are drawn with this opaque
		// white.
		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		textures.draw(gl);
		
		gl.glBindTexture(GL10.GL_TEXTURE_2D, atlas2);
		
		// flyColor must stay within 0..3, or this index throws.
		fly = flies[flyColor];
		
		// fliesBlink decides whether each fly's op value drives its alpha.
		if (this.lampsOn) {
			if (this.fliesBlink)
				drawLampsOnFlash(gl);
			else
				drawLampsOnNoFlash(gl);
		} else {
			drawLampsOff(gl);
		}
	}
    
    /**
     * Draws five fly layers with the lamps between them, from layer 4 at the back to layer 0 at
     * the front, using each fly's op as its alpha.
     */
    public void drawLampsOnFlash (GL10 gl) {
		gl.glLoadIdentity();
		textures.setTexture(fly);
		// SRC_ALPHA, ONE adds each fly's color scaled by its alpha, so overlapping flies brighten
		// rather than hide each other.
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
		// Holding peli's monitor for the whole pass stops any update made under the same lock from
		// moving pieces partway through a frame.
		synchronized (peli) {
			// Only the first layerFlyAmount[4] entries of layerFlies4 are drawn.
			fortemp = peli.layerFlyAmount[4];
			for (int i=0;i < fortemp;i++) {
				gl.glLoadIdentity();
				gl.glColor4f(1.0f, 1.0f, 1.0f, peli.layerFlies4[i].op);
				gl.glTranslatef(peli.layerFlies4[i].x, peli.layerFlies4[i].y, 0.0f);
				// z scales the fly sprite equally in x and y.
				gl.glScalef(peli.layerFlies4[i].z, peli.layerFlies4[i].z, 1.0f);
				textures.draw(gl);
			}
			// Alpha goes back to opaque, otherwise the last fly's op would also fade the lamps.
			gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
			// ONE, ONE_MINUS_SRC_ALPHA lays each lamp over the flies behind it, hiding them where
			// the lamp is opaque.
			gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
			fortemp = peli.lamps4.length;
			for (int i=0;i < fortemp;i++) {
				gl.glLoadIdentity();
				textures.setTexture(lamps[3]);
				// Translating, rotating and translating back turns the lamp about a point
				// swing_off to the right of its position; swing is in radians, and glRotatef takes
				// degrees.
				gl.glTranslatef(peli.lamps4[i].x + peli.lamps4[i].swing_off, peli.lamps4[i].y, 0.0f);
				gl.glRotatef((float) Math.toDegrees(peli.lamps4[i].swing), 0.0f, 0.0f, 1.0f);
				gl.glTranslatef(-peli.lamps4[i].swing_off, 0.0f, 0.0f);
				textures.draw(gl);
				if (peli.lamps4[i].on) {
					textures.setTexture(lamp_glows[3]);
					// The glow offset is applied after the rotation, so the glow swings with its
					// lamp.
					gl.glTranslatef(peli.lamps4[i].glow_x, peli.lamps4[i].glow_y, 0.0f);
					textures.draw(gl);
				}
			}
			gl.glLoadIdentity();
			textures.setTexture(fly);
			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
			fortemp = peli.layerFlyAmount[3];
			for (int i=0;i < fortemp;i++) {
				gl.glLoadIdentity();
				gl.glColor4f(1.0f, 1.0f, 1.0f, peli.layerFlies3[i].op);
				gl.glTranslatef(peli.layerFlies3[i].x, peli.layerFlies3[i].y, 0.0f);
				gl.glScalef(peli.layerFlies3[i].z, peli.layerFlies3[i].z, 1.0f);
				textures.draw(gl);
			}
			gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
			gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
			fortemp = peli.lamps3.length;
			for (int i=0;i < fortemp;i++) {
				gl.glLoadIdentity();
				textures.setTexture(lamps[2]);
				gl.glTranslatef(peli.lamps3[i].x + peli.lamps3[i].swing_off, peli.lamps3[i].y, 0.0f);
				gl.glRotatef((float) Math.toDegrees(peli.lamps3[i].swing), 0.0f, 0.0f, 1.0f);
				gl.glTranslatef(-peli.lamps3[i].swing_off, 0.0f, 0.0f);
				textures.draw(gl);
				if (peli.lamps3[i].on) {
					textures.setTexture(lamp_glows[2]);
					gl.glTranslatef(peli.lamps3[i].glow_x, peli.lamps3[i].glow_y, 0.0f);
					textures.draw(gl);
				}
			}
			gl.glLoadIdentity();
			textures.setTexture(fly);
			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
			fortemp = peli.layerFlyAmount[2];
			for (int i=0;i < fortemp;i++) {
				gl.glLoadIdentity();
				gl.glColor4f(1.0f, 1.0f, 1.0f, peli.layerFlies2[i].op);
				gl.glTranslatef(peli.layerFlies2[i].x, peli.layerFlies2[i].y, 0.0f);
				gl.glScalef(peli.layerFlies2[i].z, peli.layerFlies2[i].z, 1.0f);
				textures.draw(gl);
			}
			gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
			gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
			fortemp = peli.lamps2.length;
			for (int i=0;i < fortemp;i++) {
				gl.glLoadIdentity();
				textures.setTexture(lamps[1]);
				gl.glTranslatef(peli.lamps2[i].x + peli.lamps2[i].swing_off, peli.lamps2[i].y, 0.0f);
				gl.glRotatef((float) Math.toDegrees(peli.lamps2[i].swing), 0.0f, 0.0f, 1.0f);
				gl.glTranslatef(-peli.lamps2[i].swing_off, 0.0f, 0.0f);
				textures.draw(gl);
				if (peli.lamps2[i].on) {
					textures.setTexture(lamp_glows[1]);
					gl.glTranslatef(peli.lamps2[i].glow_x, peli.lamps2[i].glow_y, 0.0f);
					textures.draw(gl);
				}
			}
			gl.glLoadIdentity();
			textures.setTexture(fly);
			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
			fortemp = peli.layerFlyAmount[1];
			for (int i=0;i < fortemp;i++) {
				gl.glLoadIdentity();
				gl.glColor4f(1.0f, 1.0f, 1.0f, peli.layerFlies1[i].op);
				gl.glTranslatef(peli.layerFlies1[i].x, peli.layerFlies1[i].y, 0.0f);
				gl.glScalef(peli.layerFlies1[i].z, peli.layerFlies1[i].z, 1.0f);
				textures.draw(gl);
			}
			gl.glLoadIdentity();
			textures.setTexture(lamps[0]);
			gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
			gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
			// Layer 1 has a single lamp, lamps1[0], drawn without a loop.
			gl.glTranslatef(peli.lamps1[0].x + peli.lamps1[0].swing_off, peli.lamps1[0].y, 0.0f);
			gl.glRotatef((float) Math.toDegrees(peli.lamps1[0].swing), 0.0f, 0.0f, 1.0f);
			gl.glTranslatef(-peli.lamps1[0].swing_off, 0.0f, 0.0f);
			textures.draw(gl);
			if (peli.lamps1[0].on) {
				textures.setTexture(lamp_glows[0]);

				gl.glTranslatef(peli.lamps1[0].glow_x, peli.lamps1[0].glow_y, 0.0f);
				textures.draw(gl);
			}
			gl.glLoadIdentity();
			textures.setTexture(fly);
			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
			// Layer 0 flies are drawn last, so they appear in front of every lamp.
			fortemp = peli.layerFlyAmount[0];
			for (int i=0;i < fortemp;i++) {
				gl.glLoadIdentity();
				gl.glColor4f(1.0f, 1.0f, 1.0f, peli.layerFlies0[i].op);
				gl.glTranslatef(peli.layerFlies0[i].x, peli.layerFlies0[i].y, 0.0f);
				gl.glScalef(peli.layerFlies0[i].z, peli.layerFlies0[i].z, 1.0f);
				textures.draw(gl);
			}
		}
	} 
    
    /**
     * Uses the same layer order and blending as drawLampsOnFlash, but every fly is drawn at the
     * current color's full alpha instead of its op.
     */
    public void drawLampsOnNoFlash (GL10 gl) {
		gl.glLoadIdentity();
		textures.setTexture(fly);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
		synchronized (peli) {
			fortemp = peli.layerFlyAmount[4];
			for (int i=0;i < fortemp;i++) {
				gl.glLoadIdentity();
				gl.glTranslatef(peli.layerFlies4[i].x, peli.layerFlies4[i].y, 0.0f);
				gl.glScalef(peli.layerFlies4[i].z, peli.layerFlies4[i].z, 1.0f);
				textures.draw(gl);
			}
			
			// The color is never changed in this method, so lamps also use the white set in
			// onDrawFrame.
			gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
			fortemp = peli.lamps4.length;
			for (int i=0;i < fortemp;i++) {
					gl.glLoadIdentity();
					textures.setTexture(lamps[3]);
					gl.glTranslatef(peli.lamps4[i].x + peli.lamps4[i].swing_off, peli.lamps4[i].y, 0.0f);
					gl.glRotatef((float) Math.toDegrees(peli.lamps4[i].swing), 0.0f, 0.0f, 1.0f);
					gl.glTranslatef(-peli.lamps4[i].swing_off, 0.0f, 0.0f);
					textures.draw(gl);
				if (peli.lamps4[i].on) {
					textures.setTexture(lamp_glows[3]);
					gl.glTranslatef(peli.lamps4[i].glow_x, peli.lamps4[i].glow_y, 0.0f);
					textures.draw(gl);
				}
			}
			gl.glLoadIdentity();
			textures.setTexture(fly);
			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
			fortemp = peli.layerFlyAmount[3];
			for (int i=0;i < fortemp;i++) {
				gl.glLoadIdentity();
				gl.glTranslatef(peli.layerFlies3[i].x, peli.layerFlies3[i].y, 0.0f);
				gl.glScalef(peli.layerFlies3[i].z, peli.layerFlies3[i].z, 1.0f);
				textures.draw(gl);
			}
			gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
			fortemp = peli.lamps3.length;
			for (int i=0;i < fortemp;i++) {
				gl.glLoadIdentity();
				textures.setTexture(lamps[2]);
				gl.glTranslatef(peli.lamps3[i].x + peli.lamps3[i].swing_off, peli.lamps3[i].y, 0.0f);
				gl.glRotatef((float) Math.toDegrees(peli.lamps3[i].swing), 0.0f, 0.0f, 1.0f);
				gl.glTranslatef(-peli.lamps3[i].swing_off, 0.0f, 0.0f);
				textures.draw(gl);
				if (peli.lamps3[i].on) {
					textures.setTexture(lamp_glows[2]);
					gl.glTranslatef(peli.lamps3[i].glow_x, peli.lamps3[i].glow_y, 0.0f);
					textures.draw(gl);
				}
			}
			gl.glLoadIdentity();
			textures.setTexture(fly);
			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
			fortemp = peli.layerFlyAmount[2];
			for (int i=0;i < fortemp;i++) {
				gl.glLoadIdentity();
				gl.glTranslatef(peli.layerFlies2[i].x, peli.layerFlies2[i].y, 0.0f);
				gl.glScalef(peli.layerFlies2[i].z, peli.layerFlies2[i].z, 1.0f);
				textures.draw(gl);
			}
			gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
			fortemp = peli.lamps2.length;
			for (int i=0;i < fortemp;i++) {
				gl.glLoadIdentity();
				textures.setTexture(lamps[1]);
				gl.glTranslatef(peli.lamps2[i].x + peli.lamps2[i].swing_off, peli.lamps2[i].y, 0.0f);
				gl.glRotatef((float) Math.toDegrees(peli.lamps2[i].swing), 0.0f, 0.0f, 1.0f);
				gl.glTranslatef(-peli.lamps2[i].swing_off, 0.0f, 0.0f);
				textures.draw(gl);
				if (peli.lamps2[i].on) {
					textures.setTexture(lamp_glows[1]);
					gl.glTranslatef(peli.lamps2[i].glow_x, peli.lamps2[i].glow_y, 0.0f);
					textures.draw(gl);
				}
			}
			gl.glLoadIdentity();
			textures.setTexture(fly);
			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
			fortemp = peli.layerFlyAmount[1];
			for (int i=0;i < fortemp;i++) {
				gl.glLoadIdentity();
				gl.glTranslatef(peli.layerFlies1[i].x, peli.layerFlies1[i].y, 0.0f);
				gl.glScalef(peli.layerFlies1[i].z, peli.layerFlies1[i].z, 1.0f);
				textures.draw(gl);
			}
			gl.glLoadIdentity();
			textures.setTexture(lamps[0]);
			gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
			gl.glTranslatef(peli.lamps1[0].x + peli.lamps1[0].swing_off, peli.lamps1[0].y, 0.0f);
			gl.glRotatef((float) Math.toDegrees(peli.lamps1[0].swing), 0.0f, 0.0f, 1.0f);
			gl.glTranslatef(-peli.lamps1[0].swing_off, 0.0f, 0.0f);
			textures.draw(gl);
			if (peli.lamps1[0].on) {
				textures.setTexture(lamp_glows[0]);
				gl.glTranslatef(peli.lamps1[0].glow_x, peli.lamps1[0].glow_y, 0.0f);
				textures.draw(gl);
			}
			gl.glLoadIdentity();
			textures.setTexture(fly);
			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
			fortemp = peli.layerFlyAmount[0];
			for (int i=0;i < fortemp;i++) {
				gl.glLoadIdentity();
				gl.glTranslatef(peli.layerFlies0[i].x, peli.layerFlies0[i].y, 0.0f);
				gl.glScalef(peli.layerFlies0[i].z, peli.layerFlies0[i].z, 1.0f);
				textures.draw(gl);
			}
		}
	} 
    
    // lamps switched off
    public void drawLampsOff (GL10 gl) {
		// Draws the flat flies list of peli.flyAmount entries with no lamps or layers, taking op
		// as alpha only when fliesBlink is set.
		textures.setTexture(fly);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
		fortemp = peli.flyAmount;
		if (this.fliesBlink) {
			for (int i=0;i < fortemp;i++) {
				gl.glLoadIdentity();
				gl.glColor4f(1.0f, 1.0f, 1.0f, peli.flies[i].op);
				gl.glTranslatef(peli.flies[i].x, peli.flies[i].y, 0.0f);
				gl.glScalef(peli.flies[i].z, peli.flies[i].z, 1.0f);
				textures.draw(gl);
			}
		} else {
			for (int i=0;i < fortemp;i++) {
				gl.glLoadIdentity();
				gl.glTranslatef(peli.flies[i].x, peli.flies[i].y, 0.0f);
				gl.glScalef(peli.flies[i].z, peli.flies[i].z, 1.0f);
				textures.draw(gl);
			}
		}
    }
    
    Resources res;
    MainThread peli;
    Context mcontext;
    Textures textures;
    /**
     * These keep the constructor's sizes; onSurfaceChanged works from the surface size it is given
     * instead.
     */
    final int leveys;
    final int korkeus;
    
    final float centerX, centerY;
    
    int atlas1, atlas2;
    
    /**
     * fortemp holds the count of whichever loop is running and is overwritten before each loop.
     */
    int tausta, fly, fortemp;
    
    /**
     * Texture ids from createTexture, filled in by onSurfaceCreated; until then each slot is 0.
     */
    int[] flies = new int[4];
    int[] lamps = new int[4];
    int[] lamp_glows = new int[4];
    
    /**
     * These flags are read on every frame, so a change takes effect at the next onDrawFrame.
     */
    boolean lampsOn = true;
    boolean fliesBlink = true;
    int flyColor = 0;
}
