package au.com.rendador.viperbyte;

import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;

/**
 * Colour filters for paints.
 */
class ColorFilterGenerator
{
	static final float[] LUMA = { 0.213f, 0.715f, 0.072f };

	/**
	 * Rotates hue by degrees + offset (offset: further degrees, 0 for none), keeping luminance:
	 * M = L + cos(t)(I - L) + sin(t)(I - L)C, where every row of L is LUMA and C is the cross
	 * product with the grey axis (1,1,1)/sqrt(3). Grey stays grey (rows of (I - L)C sum to 0) and
	 * LUMA.(I - L) = 0, so only the hue turns. Alpha is kept.
	 */
	public static ColorFilter adjustHue(float degrees, int offset)
	{
		double t = Math.toRadians(degrees + offset);
		float cos = (float) Math.cos(t);
		float sin = (float) Math.sin(t);
		float k = (float) (1 / Math.sqrt(3));
		float[][] cross = { { 0, -k, k }, { k, 0, -k }, { -k, k, 0 } };
		float[] m = new float[20];
		for (int c = 0; c < 3; c++)
		{
			float luma_cross = LUMA[0] * cross[0][c] + LUMA[1] * cross[1][c] + LUMA[2] * cross[2][c];
			for (int r = 0; r < 3; r++)
				m[r * 5 + c] = LUMA[c] + cos * ((r == c ? 1 : 0) - LUMA[c]) + sin * (cross[r][c] - luma_cross);
		}
		m[18] = 1;
		return new ColorMatrixColorFilter(m);
	}
}
