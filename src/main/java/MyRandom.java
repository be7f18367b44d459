import java.util.Random;

class MyRandom extends Random
{
/**
	Generates random ints on the range [0, n-1].
 * @param n range -- top must be >0
 * @return an unbiased random int bounded by n
 */

public int nextInt(int n){
    int   bits, val;
    if (n <= 0)	throw new IllegalArgumentException("n must be positive");
    // n & -n keeps the lowest set bit, which equals n only for powers of two. Scaling then takes
    // the top bits, so n 8 uses the top 3.
    if ((n & -n) == n)	// i.e., n is a power of 2
    	return (int) ((n * (long) next(31)) >> 31);
	// reject values from the incomplete top bucket to avoid bias
	do
    {
    	bits = next(31);
    	val = bits % n;
    }
    while (bits - val + (n-1) < 0);
    return val;
  }
}
