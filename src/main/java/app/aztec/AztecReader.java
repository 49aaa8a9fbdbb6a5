/*
 * Decodes an Aztec symbol from a binary bitmap, trying detection and decoding first with false
 * passed to detect and, only if that pass throws, again with true. The points found are reported
 * to an optional callback hint and wrapped with the decoded text into a Result tagged AZTEC. Byte
 * segments and error-correction level are attached as metadata when present. If the retry also
 * fails, an exception from the first pass is rethrown in preference to the retry's.
 */
package app.aztec;

import java.util.List;
import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.aztec.AztecDetectorResult;
import com.google.zxing.aztec.decoder.Decoder;
import com.google.zxing.aztec.detector.Detector;
import com.google.zxing.common.DecoderResult;

public final class AztecReader implements Reader {

    @Override
    public Result decode(BinaryBitmap image, Map<DecodeHintType,?> hints)
            throws NotFoundException, FormatException {

        AztecDetectorResult detectorResult = null;
        // Exceptions from the first pass are kept here so that, if the retry also fails, the
        // caller sees the first failure.
        NotFoundException originalNotFoundException = null;
        FormatException originalFormatException = null;

        try {

            Detector detector = new Detector(image.getBlackMatrix());
            DecoderResult decoderResult = null;
            ResultPoint[] points = null;

            try {
                // A NotFoundException or FormatException here is recorded, not propagated, and
                // leaves decoderResult null.
                detectorResult = detector.detect(false);
                points = detectorResult.getPoints();
                decoderResult = new Decoder().decode(detectorResult);
            } catch (NotFoundException e) {
                originalNotFoundException = e;
            } catch (FormatException e) {
                originalFormatException = e;
            }

            // decoderResult is null only when the first pass threw; the retry sits outside the
            // inner try, so its exceptions go to the outer catch.
            if (decoderResult == null) {


                detectorResult = detector.detect(true);
                points = detectorResult.getPoints();
                decoderResult = new Decoder().decode(detectorResult);

            }

            if (hints != null) {
                ResultPointCallback rpcb = (ResultPointCallback) hints.get(DecodeHintType.NEED_RESULT_POINT_CALLBACK);
                if (rpcb != null) {
                    // points is set whenever decoderResult is, because each pass reads the points
                    // before decoding.
                    for (ResultPoint point : points) {
                        rpcb.foundPossibleResultPoint(point);
                    }
                }
            }

            Result result = new Result(decoderResult.getText(),
                    decoderResult.getRawBytes(),
                    decoderResult.getNumBits(),
                    points,
                    BarcodeFormat.AZTEC,
                    System.currentTimeMillis());

            List<byte[]> byteSegments = decoderResult.getByteSegments();

            if (byteSegments != null) {

                result.putMetadata(ResultMetadataType.BYTE_SEGMENTS, byteSegments);
            }

            String ecLevel = decoderResult.getECLevel();
            if (ecLevel != null) {

                result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
            }


            return result;



        } catch (NotFoundException | FormatException e) {
            // Order of preference: a first-pass NotFoundException, then a first-pass
            // FormatException, else the exception caught here, such as one from getBlackMatrix or
            // the retry.
            if (originalNotFoundException != null) {
                throw originalNotFoundException;
            }
            if (originalFormatException != null) {
                throw originalFormatException;
            }
            throw e;
        }



    }

    @Override
    public Result decode(BinaryBitmap image)
            throws NotFoundException, FormatException {
        // Passing null hints means no point callback is invoked.
        return decode(image, null);
    }

    /**
     * The reader holds no per-call state, so there is nothing to clear.
     */
    @Override

    public void reset() {
        // do nothing
    }

}
