package com.melritro.livewallpaper.fireflies;

/**
 * A base class of everything that can get in the screen
 */
public class GamePiece {
		public GamePiece() {			
		}
		
		public GamePiece (float x, float y) {
			this.x = x;
			this.y = y;
		}

		/**
		 * Position in the renderer's projected coordinates. The no-arg constructor leaves both at
		 * 0.
		 */
		protected float x, y;
}
