// Stand-in for android.util.FloatMath, which Android removed in API 23 and android-all 15 lacks.
package android.util;

public class FloatMath {
	public static float sqrt(float value) {
		return (float) Math.sqrt(value);
	}
}
