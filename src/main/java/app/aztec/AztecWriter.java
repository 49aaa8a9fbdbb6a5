package app.aztec;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import m0.a_2;
import m0.g_2;
import m0.u_2;

import t0.b_2;

public final class AztecWriter implements u_2 {

    private static b_2 encodeAztec(String data,
                                   a_2 format,
                                   int width,
                                   int height,
                                   Charset charset,
                                   int eccPercent,
                                   int layers) {
        // Only AZTEC is accepted; any other format throws.
        if (format != a_2.AZTEC) {
            throw new IllegalArgumentException("Can only encode AZTEC, but got " + format);
        }
        q0.a_2 aztec = q0.c_2.d(data.getBytes(charset), eccPercent, layers);
        return toBitMatrix(aztec, width, height);
    }

    private static b_2 toBitMatrix(q0.a_2 aztec, int width, int height) {
        b_2 input = aztec.a();
        if (input == null) {
            throw new IllegalStateException();
        }
        int inputWidth = input.k();
        int inputHeight = input.h();
        // Output is never smaller than the symbol; a smaller request gives multiple 1.
        int outputWidth = Math.max(width, inputWidth);
        int outputHeight = Math.max(height, inputHeight);

        // Scales by the largest whole factor that fits both sides and centres the rest. Example: a
        // 23x23 symbol in 100x80 gives multiple min(4,3)=3, a 69x69 image, left padding 15 and top
        // padding 5.
        int multiple = Math.min(outputWidth / inputWidth, outputHeight / inputHeight);
        int leftPadding = (outputWidth - (inputWidth * multiple)) / 2;
        int topPadding = (outputHeight - (inputHeight * multiple)) / 2;

        b_2 output = new b_2(outputWidth, outputHeight);

        for (int inputY = 0, outputY = topPadding; inputY < inputHeight; inputY++, outputY += multiple) {

            for (int inputX = 0, outputX = leftPadding; inputX < inputWidth; inputX++, outputX += multiple) {
                if (input.e(inputX, inputY)) {

                    output.n(outputX, outputY, multiple, multiple);
                }
            }
        }
        return output;
    }


    @Override
    public b_2 a(String contents,
                 a_2 format,
                 int width,
                 int height,
                 Map<g_2,?> hints) {

        // Defaults used when hints is null or lacks the key.
        Charset charset = StandardCharsets.ISO_8859_1;
        int eccPercent = 33;
        int layers = 0;
        if (hints != null) {
            if (hints.containsKey(g_2.CHARACTER_SET)) {
                // An unknown charset name or a non-numeric number hint throws instead of falling
                // back to the default.
                charset = Charset.forName(hints.get(g_2.CHARACTER_SET).toString());
            }
            if (hints.containsKey(g_2.ERROR_CORRECTION)) {
                eccPercent = Integer.parseInt(hints.get(g_2.ERROR_CORRECTION).toString());
            }
            if (hints.containsKey(g_2.AZTEC_LAYERS)) {
                layers = Integer.parseInt(hints.get(g_2.AZTEC_LAYERS).toString());
            }
        }
        return encodeAztec(contents, format, width, height, charset, eccPercent, layers);
    }

}
