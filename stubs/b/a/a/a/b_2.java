package b.a.a.a;

/**
 * Stand-in for the blur library's options, under the names the editor calls: a is the width, b
 * the height and c the radius of the blur.
 */
public class b_2 {
    public int a;
    public int b;
    public int c;
}
