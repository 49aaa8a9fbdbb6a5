package app.aztec;

import java.util.List;
import java.util.Map;

import m0.a_2;
import m0.c_2;
import m0.e_2;
import m0.h_2;
import m0.m_2;
import m0.o_2;
import m0.q_2;
import m0.r_2;
import m0.s_2;
import m0.t_2;

public final class AztecReader implements o_2 {

    /**
     * hints may be null; only NEED_RESULT_POINT_CALLBACK is read from it.
     */
    @Override
    public q_2 a(c_2 image, Map<e_2,?> hints)
            throws m_2, h_2 {

        AztecResult detectorResult = null;
        m_2 originalNotFoundException = null;
        h_2 originalFormatException = null;

        try {

            p0.a_2 detector = new p0.a_2(image.a());
            t0.e_2 decoderResult = null;
            s_2[] points = null;

            try {
                detectorResult = detector.a(false);
                points = detectorResult.b();
                decoderResult = new o0.a_2().c(detectorResult);
            } catch (m_2 e) {
                originalNotFoundException = e;
            } catch (h_2 e) {
                originalFormatException = e;
            }

            // The second attempt runs only when the first produced no result, and its exceptions
            // go to the outer catch.
            if (decoderResult == null) {


                detectorResult = detector.a(true);
                points = detectorResult.b();
                decoderResult = new o0.a_2().c(detectorResult);

            }

            if (hints != null) {
                t_2 rpcb = (t_2) hints.get(e_2.NEED_RESULT_POINT_CALLBACK);
                if (rpcb != null) {
                    // Points come from whichever attempt succeeded.
                    for (s_2 point : points) {
                        rpcb.a(point);
                    }
                }
            }

            q_2 result = new q_2(decoderResult.h(),
                    decoderResult.e(),
                    decoderResult.c(),
                    points,
                    a_2.AZTEC,
                    System.currentTimeMillis());

            List<byte[]> byteSegments = decoderResult.a();

            if (byteSegments != null) {

                result.h(r_2.BYTE_SEGMENTS, byteSegments);
            }

            String ecLevel = decoderResult.b();
            if (ecLevel != null) {

                result.h(r_2.ERROR_CORRECTION_LEVEL, ecLevel);
            }


            return result;



        } catch (m_2 | h_2 e) {
            // When both attempts fail, the first attempt's exception wins, with not-found checked
            // before format.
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
    public q_2 b(c_2 image)
            throws m_2, h_2 {
        return a(image, null);
    }

    @Override

    public void c() {
        // do nothing
    }

}
