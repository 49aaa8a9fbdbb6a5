package barcode.datamatrix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.Dimension;
import com.google.zxing.EncodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class DataMatrixCodecTest {

  private static final int QUIET = 20;

  private final DataMatrixWriter writer = new DataMatrixWriter();

  /** Renders the matrix black on white with a white quiet zone around it. */
  private static BinaryBitmap render(BitMatrix m) {
    int w = m.getWidth() + 2 * QUIET;
    int h = m.getHeight() + 2 * QUIET;
    int[] pixels = new int[w * h];
    Arrays.fill(pixels, 0xFFFFFFFF);
    for (int y = 0; y < m.getHeight(); y++) {
      for (int x = 0; x < m.getWidth(); x++) {
        if (m.get(x, y)) {
          pixels[(y + QUIET) * w + x + QUIET] = 0xFF000000;
        }
      }
    }
    return new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)));
  }

  @Test
  public void writerOutputReadsBackToSameText() throws Exception {
    String text = "DataMatrix 2024";
    BitMatrix matrix = writer.encode(text, BarcodeFormat.DATA_MATRIX, 120, 120);

    assertEquals(text, new DataMatrixReader().decode(render(matrix)).getText());
  }

  @Test
  public void writerHonoursShapeAndMinSizeHints() {
    BitMatrix plain = writer.encode("ABC123", BarcodeFormat.DATA_MATRIX, 0, 0);
    BitMatrix rect = writer.encode("ABC123", BarcodeFormat.DATA_MATRIX, 0, 0,
        Collections.singletonMap(EncodeHintType.DATA_MATRIX_SHAPE, SymbolShapeHint.FORCE_RECTANGLE));
    @SuppressWarnings("deprecation")
    BitMatrix big = writer.encode("ABC123", BarcodeFormat.DATA_MATRIX, 0, 0,
        Collections.singletonMap(EncodeHintType.MIN_SIZE, new Dimension(30, 30)));

    assertEquals(plain.getWidth(), plain.getHeight());
    assertNotEquals(rect.getWidth(), rect.getHeight());
    assertTrue(big.getWidth() >= 30 && big.getWidth() > plain.getWidth());
  }

  @Test
  public void writerRejectsBadArguments() {
    assertThrows(IllegalArgumentException.class,
        () -> writer.encode("x", BarcodeFormat.QR_CODE, 50, 50));
    assertThrows(IllegalArgumentException.class,
        () -> writer.encode("", BarcodeFormat.DATA_MATRIX, 50, 50));
    assertThrows(IllegalArgumentException.class,
        () -> writer.encode("x", BarcodeFormat.DATA_MATRIX, -1, 50));
  }
}
