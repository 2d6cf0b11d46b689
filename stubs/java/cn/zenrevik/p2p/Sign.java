/*
 * Stand-in for cn.zenrevik.p2p.Sign of the native file library (see FileServerJNI): the two
 * 32-bit halves of a download's signature.
 */
package cn.zenrevik.p2p;

public class Sign {

    public long high;
    public long low;

    public Sign() {
    }

    public Sign(long high, long low) {
        this.high = high;
        this.low = low;
    }
}
