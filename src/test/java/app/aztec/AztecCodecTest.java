/*
 * Round-trips text through AztecWriter and AztecReader in plain JUnit, with no Android runtime:
 * the written matrix is drawn into an ARGB pixel image by render and then decoded back. Two more
 * tests pin the failure cases: a blank image must throw NotFoundException, and asking the writer
 * for a non-Aztec format must throw IllegalArgumentException.
 */
package app.aztec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;

import java.util.Arrays;

import org.junit.Test;

public class AztecCodecTest {

    /**
     * White margin in pixels on each side, so a 150-wide matrix becomes a 190-pixel-wide image.
     */
    private static final int QUIET = 20;

    /** Renders the matrix black on white with a white quiet zone around it. */
    public static BinaryBitmap render(BitMatrix m) {
        int w = m.getWidth() + 2 * QUIET;
        int h = m.getHeight() + 2 * QUIET;
        int[] pixels = new int[w * h];
        Arrays.fill(pixels, 0xFFFFFFFF);
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) {
                if (m.get(x, y)) {
                    // Row-major index shifted by the margin on both axes: module (0,0) lands at
                    // pixel 20 * w + 20.
                    pixels[(y + QUIET) * w + x + QUIET] = 0xFF000000;
                }
            }
        }
        return new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)));
    }

    @Test
    public void writerOutputReadsBackToSameText() throws Exception {
        String text = "Aztec 1234 stamp";
        BitMatrix matrix = new AztecWriter().encode(text, BarcodeFormat.AZTEC, 150, 150);

        assertEquals(150, matrix.getWidth());
        assertEquals(text, new AztecReader().decode(render(matrix)).getText());
    }

    @Test
    public void imageWithoutCodeGivesNotFound() {
        // A new BitMatrix has every module unset, so the rendered image is all white with nothing
        // to find.
        BinaryBitmap blank = render(new BitMatrix(100, 100));

        assertThrows(NotFoundException.class, () -> new AztecReader().decode(blank));
    }

    @Test
    public void writerRejectsOtherFormats() {
        assertThrows(IllegalArgumentException.class,
                () -> new AztecWriter().encode("x", BarcodeFormat.QR_CODE, 50, 50));
    }
}
