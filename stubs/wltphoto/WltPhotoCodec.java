// Stand-in for the closed WLT photo codec of the ID card SAM, which no registry serves. It does not
// decode: it returns a plain grey 102 x 126 Bitmap, the size of a decoded card photo.
package wltphoto;

import android.graphics.Bitmap;
import android.graphics.Color;

public class WltPhotoCodec {

	public static Bitmap toBitmap(byte[] wlt) {
		Bitmap photo = Bitmap.createBitmap(102, 126, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.GRAY);
		return photo;
	}
}
