package app.aztec;

import com.google.zxing.ResultPoint;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DetectorResult;

/**
 * Adds the compact flag, layer count and data-word count to DetectorResult. The constructor
 * stores them without range checks.
 */
public final class AztecResult extends DetectorResult {

    private final boolean compact;
    private final int layers;
    private final int dataWords;

    public AztecResult(BitMatrix bits,
                       ResultPoint[] points,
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
