// Stand-in for ZBarScannerView of me.dm7.barcodescanner:zbar 1.9.8, whose AAR the build keeps for
// every other class: the library's own class loads the native iconv and zbar libraries in its
// static initialiser, which cannot load outside a phone (Robolectric). This one has the members
// the app calls and the library's behaviour, but decodes the camera's preview frames (NV21:
// luminance first) with ZXing (com.google.zxing:core) instead of the native ZBar scanner; QR codes
// only, the format the app reads.
package me.dm7.barcodescanner.zbar;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import me.dm7.barcodescanner.core.BarcodeScannerView;

public class ZBarScannerView extends BarcodeScannerView {
    private static final String TAG = "ZBarScannerView";

    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    private ResultHandler mResultHandler;
    private final QRCodeReader mReader = new QRCodeReader();

    public ZBarScannerView(Context context) {
        super(context);
    }

    public void setResultHandler(ResultHandler resultHandler) {
        mResultHandler = resultHandler;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (mResultHandler == null) {
            return;
        }
        try {
            Camera.Size size = camera.getParameters().getPreviewSize();
            int width = size.width;
            int height = size.height;
            if (getRotationCount() % 2 == 1) {
                data = getRotatedData(data, camera);
                int tmp = width;
                width = height;
                height = tmp;
            }
            String text;
            try {
                BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
                        new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false)));
                text = mReader.decode(bitmap).getText();
            } catch (ReaderException e) {
                text = null;
            } finally {
                mReader.reset();
            }
            if (text == null) {
                // nothing readable in this frame: ask for the next one
                camera.setOneShotPreviewCallback(this);
                return;
            }
            final Result rawResult = new Result();
            rawResult.setContents(text);
            rawResult.setBarcodeFormat(BarcodeFormat.QRCODE);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // The preview stops once a code is read, as in the library; the handler
                    // resumes it (resumeCameraPreview) when it wants the next one.
                    ResultHandler handler = mResultHandler;
                    mResultHandler = null;
                    stopCameraPreview();
                    if (handler != null) {
                        handler.handleResult(rawResult);
                    }
                }
            });
        } catch (RuntimeException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    public void resumeCameraPreview(ResultHandler resultHandler) {
        mResultHandler = resultHandler;
        super.resumeCameraPreview();
    }
}
