package barcode.aztec;

import java.util.List;
import java.util.Map;

import n0.c_2;
import n0.f_2;
import n0.j_2;
import n0.l_2;
import n0.n_2;
import n0.o_2;
import n0.p_2;
import n0.q_2;

import barcode.aztec.a_2;

import t0.e_2;

public final class AztecReader implements l_2 {

    @Override
    public n_2 a(c_2 image, Map hints) throws j_2, f_2 {
        q0.a_2 detector = new q0.a_2(image.a());

        p_2[] points = null;
        e_2 decoderResult = null;
        j_2 firstError = null;
        f_2 firstOtherError = null;
        // A second pass with a(true) is made if the first one fails.
        try {
            a_2 detectorResult = detector.a(false);
            points = detectorResult.b();
            decoderResult = new p0.a_2().c(detectorResult);
        } catch (j_2 e) {
            // First-pass errors are kept instead of thrown so the second pass still gets its
            // chance.
            firstError = e;
        } catch (f_2 e) {
            firstOtherError = e;
        }
        if (decoderResult == null) {
            try {
                a_2 detectorResult = detector.a(true);
                points = detectorResult.b();
                decoderResult = new p0.a_2().c(detectorResult);
            } catch (j_2 | f_2 e) {
                // The error of the first pass is preferred over the second one.
                if (firstError != null) {
                    throw firstError;
                }
                if (firstOtherError != null) {
                    throw firstOtherError;
                }
                // Reached only when the first pass returned without throwing and without a result,
                // so there is nothing earlier to prefer.
                throw e;
            }
        }

        // Every point is reported to the callback, and only after a pass has succeeded.
        if (hints != null) {
            q_2 rpcb = (q_2) hints.get(n0.e_2.NEED_RESULT_POINT_CALLBACK);
            if (rpcb != null) {
                for (p_2 point : points) {
                    rpcb.a(point);
                }
            }
        }

        // points and decoderResult come from the same pass, so the result points always match the
        // symbol that was decoded.
        n_2 result = new n_2(decoderResult.h(),
                decoderResult.e(),
                decoderResult.c(),
                points,
                n0.a_2.AZTEC,
                System.currentTimeMillis());
        // Optional metadata is attached only when the decoder supplied it.
        List byteSegments = decoderResult.a();
        if (byteSegments != null) {
            result.h(o_2.BYTE_SEGMENTS, byteSegments);
        }
        String ecLevel = decoderResult.b();
        if (ecLevel != null) {
            result.h(o_2.ERROR_CORRECTION_LEVEL, ecLevel);
        }
        return result;
    }

    @Override
    public n_2 b(c_2 image) throws j_2, f_2 {
        return a(image, null);
    }

    @Override public void c() {
        // nothing needs to be reset
    }

}
