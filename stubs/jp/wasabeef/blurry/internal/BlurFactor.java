package jp.wasabeef.blurry.internal;

/**
 * Stand-in for the blur library's options (its served build keeps them package-private): the
 * width and height of the result and the radius of the blur.
 */
public class BlurFactor {
    public int width;
    public int height;
    /**
     * Defaults to 0 here, whereas the library's default radius is 25.
     */
    public int radius;
}
