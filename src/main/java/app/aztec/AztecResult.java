package app.aztec;

import m0.s_2;

import t0.b_2;
import t0.g_2;

/**
 * Adds the compact flag, layer count and data-word count to g_2. The constructor stores them
 * without range checks.
 */
public final class AztecResult extends g_2 {

    private final boolean compact;
    private final int layers;
    private final int dataWords;

    public AztecResult(b_2 bits,
                       s_2[] points,
                       boolean compact,
                       int layers,
                       int dataWords) {
        super(bits, points);
        this.compact = compact;
        this.layers = layers;
        this.dataWords = dataWords;
    }

    public int getLayers() {
        return layers;
    }

    public int getDataWords() {
        return dataWords;
    }

    public boolean isCompact() {
        return compact;
    }
}
