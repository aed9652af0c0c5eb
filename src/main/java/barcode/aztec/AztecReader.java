/*
 * Decodes an Aztec symbol from a BinaryBitmap with ZXing's Aztec Detector and Decoder. It makes a
 * second attempt with detect(true) only when the detect(false) attempt did not produce a decoded
 * result. When both attempts fail, the first attempt's exception is thrown in preference to the
 * second's. On success it reports the detected points to an optional callback hint. It then wraps
 * the text, raw bytes, points, byte segments and error-correction level in a ZXing Result.
 */
package barcode.aztec;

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
    public Result decode(BinaryBitmap image, Map<DecodeHintType,?> hints) throws NotFoundException, FormatException {
        Detector detector = new Detector(image.getBlackMatrix());

        // These stay null until an attempt gets through both detection and decoding. The two error
        // fields keep whichever exception the first attempt threw, so it can be rethrown later.
        ResultPoint[] points = null;
        DecoderResult decoderResult = null;
        NotFoundException firstError = null;
        FormatException firstOtherError = null;
        // A second pass with detect(true) is made if the first one fails.
        try {
            AztecDetectorResult detectorResult = detector.detect(false);
            points = detectorResult.getPoints();
            decoderResult = new Decoder().decode(detectorResult);
        } catch (NotFoundException e) {
            firstError = e;
        } catch (FormatException e) {
            firstOtherError = e;
        }
        // Null here means the first attempt did not finish decoding, because decoderResult is only
        // assigned inside the try.
        if (decoderResult == null) {
            try {
                AztecDetectorResult detectorResult = detector.detect(true);
                points = detectorResult.getPoints();
                decoderResult = new Decoder().decode(detectorResult);
            } catch (NotFoundException | FormatException e) {
                // The error of the first pass is preferred over the second one.
                if (firstError != null) {
                    throw firstError;
                }
                if (firstOtherError != null) {
                    throw firstOtherError;
                }
                // This is reached only when the first attempt kept no error, so the second
                // attempt's own exception is reported.
                throw e;
            }
        }

        // hints is null when the one-argument decode is used, so no callback is made then. When a
        // callback is given, it receives each point from the successful detection.
        if (hints != null) {
            ResultPointCallback rpcb = (ResultPointCallback) hints.get(DecodeHintType.NEED_RESULT_POINT_CALLBACK);
            if (rpcb != null) {
                for (ResultPoint point : points) {
                    rpcb.foundPossibleResultPoint(point);
                }
            }
        }

        // The result is stamped with the current wall-clock time in milliseconds.
        Result result = new Result(decoderResult.getText(),
                decoderResult.getRawBytes(),
                decoderResult.getNumBits(),
                points,
                BarcodeFormat.AZTEC,
                System.currentTimeMillis());
        // Byte segments and the error-correction level are added as metadata only when the decoder
        // supplied them.
        List<byte[]> byteSegments = decoderResult.getByteSegments();
        if (byteSegments != null) {
            result.putMetadata(ResultMetadataType.BYTE_SEGMENTS, byteSegments);
        }
        String ecLevel = decoderResult.getECLevel();
        if (ecLevel != null) {
            result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
        }
        return result;
    }

    @Override
    public Result decode(BinaryBitmap image) throws NotFoundException, FormatException {
        return decode(image, null);
    }

    /**
     * No state is kept between calls, because each decode builds its own Detector and Decoder.
     */
    @Override public void reset() {
        // nothing needs to be reset
    }

}
