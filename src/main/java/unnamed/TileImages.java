/*
 * Cuts the tileset drawable into 42 equal cells, 6 columns by 7 rows, and caches them in a static
 * array; getTile throws IllegalStateException until loadTiles has run.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import com.privitix.mahjong.game.R;

public class TileImages {
	private static BitmapDrawable[] tiles = new BitmapDrawable[42];
	private static boolean loaded = false;
	
	public static void loadTiles(Context context) {
		 
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.tileset);
 
		int w = bitmap.getWidth() / 6;
		int h = bitmap.getHeight() / 7;
		// Cells are stored row by row, so row 2, column 3 lands at k=15. Pixels left over from the
		// integer division are dropped.
		int k = 0;
		for (int i = 0; i < 7; i++) {
			for (int j = 0; j < 6; j++) {
				tiles[k++] = new BitmapDrawable(Bitmap.createBitmap(bitmap,
						j * w, i * h, w, h, null, false));
			}
		}
		bitmap.recycle();
		loaded = true;
	}

	public static BitmapDrawable getTile(int imageId) {

		if (!TileImages.loaded) {
			throw new IllegalStateException();
		}
		
		return tiles[imageId];
	}
}
