/*
 * Encodes a string as an Aztec symbol and scales it into a BitMatrix at least as large as
 * requested. encode reads character set, error-correction percentage and layer count from hints,
 * falling back to ISO-8859-1, 33 and 0. encodeAztec rejects any format but AZTEC, turns the text
 * into bytes and calls the library encoder. toBitMatrix then enlarges each module by one
 * whole-number factor and centres the result.
 */
package app.aztec;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.aztec.encoder.AztecCode;
import com.google.zxing.aztec.encoder.Encoder;

import com.google.zxing.common.BitMatrix;

public final class AztecWriter implements Writer {

    private static BitMatrix encodeAztec(String data,
                                   BarcodeFormat format,
                                   int width,
                                   int height,
                                   Charset charset,
                                   int eccPercent,
                                   int layers) {
        if (format != BarcodeFormat.AZTEC) {
            throw new IllegalArgumentException("Can only encode AZTEC, but got " + format);
        }
        // Characters the charset cannot represent are replaced by String.getBytes rather than
        // raising an error.
        AztecCode aztec = Encoder.encode(data.getBytes(charset), eccPercent, layers);
        return toBitMatrix(aztec, width, height);
    }

    private static BitMatrix toBitMatrix(AztecCode aztec, int width, int height) {
        BitMatrix input = aztec.getMatrix();
        if (input == null) {
            throw new IllegalStateException();
        }
        int inputWidth = input.getWidth();
        int inputHeight = input.getHeight();
        // The output never shrinks below the symbol, so a requested width or height of 0 gives one
        // pixel per module on that axis.
        int outputWidth = Math.max(width, inputWidth);
        int outputHeight = Math.max(height, inputHeight);

        // Example: a 15x15 symbol asked for at 100x80 gives multiple min(6, 5) = 5, left padding
        // (100 - 75) / 2 = 12 and top padding (80 - 75) / 2 = 2; integer division can leave one
        // extra pixel on the right or bottom.
        int multiple = Math.min(outputWidth / inputWidth, outputHeight / inputHeight);
        int leftPadding = (outputWidth - (inputWidth * multiple)) / 2;
        int topPadding = (outputHeight - (inputHeight * multiple)) / 2;

        BitMatrix output = new BitMatrix(outputWidth, outputHeight);

        for (int inputY = 0, outputY = topPadding; inputY < inputHeight; inputY++, outputY += multiple) {

            for (int inputX = 0, outputX = leftPadding; inputX < inputWidth; inputX++, outputX += multiple) {
                if (input.get(inputX, inputY)) {

                    // A new BitMatrix starts all clear, so only dark modules need a
                    // multiple-by-multiple square set.
                    output.setRegion(outputX, outputY, multiple, multiple);
                }
            }
        }
        return output;
    }


    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height) {
        return encode(contents, format, width, height, null);
    }

    @Override
    public BitMatrix encode(String contents,
                 BarcodeFormat format,
                 int width,
                 int height,
                 Map<EncodeHintType,?> hints) {

        Charset charset = StandardCharsets.ISO_8859_1;
        int eccPercent = 33;
        int layers = 0;
        if (hints != null) {
            if (hints.containsKey(EncodeHintType.CHARACTER_SET)) {
                // Hint values are converted with toString before use; an unknown charset name
                // makes Charset.forName throw.
                charset = Charset.forName(hints.get(EncodeHintType.CHARACTER_SET).toString());
            }
            if (hints.containsKey(EncodeHintType.ERROR_CORRECTION)) {
                // A value that is not a whole number throws NumberFormatException here, and
                // likewise for the layers hint.
                eccPercent = Integer.parseInt(hints.get(EncodeHintType.ERROR_CORRECTION).toString());
            }
            if (hints.containsKey(EncodeHintType.AZTEC_LAYERS)) {
                layers = Integer.parseInt(hints.get(EncodeHintType.AZTEC_LAYERS).toString());
            }
        }
        return encodeAztec(contents, format, width, height, charset, eccPercent, layers);
    }

}
