/*
 * Checks DataMatrixWriter with ZXing types. Its output, rendered by the helper from the Aztec
 * test, decodes back to the input through DataMatrixReader. The shape and minimum-size hints
 * change the symbol's dimensions. A wrong format, empty text or a negative size is refused with
 * IllegalArgumentException.
 */
package barcode.datamatrix;

import static app.aztec.AztecCodecTest.render;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Dimension;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;

import java.util.Collections;

import org.junit.Test;

public class DataMatrixCodecTest {

  private final DataMatrixWriter writer = new DataMatrixWriter();

  @Test
  public void writerOutputReadsBackToSameText() throws Exception {
    String text = "DataMatrix 2024";
    BitMatrix matrix = writer.encode(text, BarcodeFormat.DATA_MATRIX, 120, 120);

    assertEquals(text, new DataMatrixReader().decode(render(matrix)).getText());
  }

  @Test
  public void writerHonoursShapeAndMinSizeHints() {
    // With width and height 0, the comparisons below rest on the symbol sizes that the hints alone
    // produce.
    BitMatrix plain = writer.encode("ABC123", BarcodeFormat.DATA_MATRIX, 0, 0);
    BitMatrix rect = writer.encode("ABC123", BarcodeFormat.DATA_MATRIX, 0, 0,
        Collections.singletonMap(EncodeHintType.DATA_MATRIX_SHAPE, SymbolShapeHint.FORCE_RECTANGLE));
    // EncodeHintType.MIN_SIZE is deprecated in ZXing, hence the suppression on this declaration.
    @SuppressWarnings("deprecation")
    BitMatrix big = writer.encode("ABC123", BarcodeFormat.DATA_MATRIX, 0, 0,
        Collections.singletonMap(EncodeHintType.MIN_SIZE, new Dimension(30, 30)));

    assertEquals(plain.getWidth(), plain.getHeight());
    assertNotEquals(rect.getWidth(), rect.getHeight());
    // A 30 by 30 minimum must give a symbol at least 30 wide and wider than the unhinted one.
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
