/*
 * Scans QR codes from the camera preview and opens ProfileViewActivity with the decoded text as
 * the username. The preview starts only when both cameraAvailable (permission granted) and
 * surfaceAvailable (preview surface exists) allow it; surfaceCreated, onResume and
 * onRequestPermissionsResult each check these flags. Frames are handed one at a time to a
 * HandlerThread, where ZXing decodes only the area under the viewfinder. After a hit,
 * imageProcessingInProgress stays true, so only one profile is opened, and returning from it
 * finishes this activity. onPause releases the camera and quits the thread; onResume recreates the
 * thread.
 */
package com.telrarix.telrarix.setting;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.telrarix.telrarix.ProfileViewActivity;
import com.telrarix.telrarix.R;
import com.telrarix.telrarix.Utils;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SettingScanQRCodeActivity extends AppCompatActivity implements SurfaceHolder.Callback {

    /**
     * Non-null only between startCameraPreview and a successful stopCameraPreview, so a second
     * start call does nothing.
     */
    private Camera camera;
    private SurfaceView surfaceView;
    private ViewfinderView viewfinderView;
    private boolean surfaceAvailable = false;
    private boolean cameraAvailable  = false;

    private MultiFormatReader multiFormatReader;
    /**
     * Gate shared by the preview callback and the background thread; only one frame is queued for
     * decoding at a time.
     */
    private boolean imageProcessingInProgress = false;
    /**
     * Viewfinder square in view coordinates; getFramingRectInPreview scales it to preview pixels.
     */
    private Rect finderViewArea;

    private HandlerThread backgroundThread;
    private Handler backgroundHandler;

    private static final int PERMISSION_REQUEST_CODE = 2000;
    private static final int PROFILE_VIEW_CODE = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_scan_qrcode);

        surfaceView = (SurfaceView) findViewById(R.id.camera_surfaceview);
        viewfinderView = (ViewfinderView) findViewById(R.id.camera_viewfinder);

        backgroundThread = new HandlerThread("CameraPreview");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());

        multiFormatReader = new MultiFormatReader();

        // Limiting decoding to QR codes and reading text as UTF-8 keeps the reader from trying
        // other barcode formats.
        Set<BarcodeFormat> formats = new HashSet<BarcodeFormat>();
        formats.add(BarcodeFormat.QR_CODE);
        Map<DecodeHintType, Object> hints = new HashMap<DecodeHintType,Object>();
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        multiFormatReader.setHints(hints);

        // Assumed granted, then cleared until onRequestPermissionsResult reports a grant.
        cameraAvailable = true;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            cameraAvailable = false;
            ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.CAMERA }, PERMISSION_REQUEST_CODE);
        }

        // The surface may be created only after this point; surfaceCreated then starts the preview
        // if permission is held.
        surfaceView.getHolder().addCallback(this);
    }

    public void goBack(View v) {
        finish();
    }

    @Override
    protected void onResume() {
        // the background thread is quit in onPause
        if (!backgroundThread.isAlive()) {
            backgroundThread = new HandlerThread("CameraPreview");
            backgroundThread.start();
            backgroundHandler = new Handler(backgroundThread.getLooper());
        }
        // onPause clears surfaceAvailable when the camera was open, so usually surfaceCreated
        // restarts the preview instead of this call.
        if (surfaceAvailable && cameraAvailable) {
            startCameraPreview();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (camera != null) {
            stopCameraPreview();
            surfaceAvailable = false;
        }

        // Below API 18 the thread is not quit, stays alive and is reused by onResume.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            backgroundThread.quitSafely();
        }
        super.onPause();
    }

    private void startCameraPreview() {
        if (camera == null) {
            camera = Camera.open();

            Camera.Size optimalSize = Utils.getOptimalPreviewSize(getApplicationContext(), surfaceView, camera);
            android.hardware.Camera.Parameters parameters = camera.getParameters();
            parameters.setPreviewSize(optimalSize.width, optimalSize.height);
            camera.setParameters(parameters);
            camera.setDisplayOrientation(Utils.getCameraDisplayOrientation(getApplicationContext()));

            camera.setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(final byte[] bytes, Camera camera) {

                    // Frames that arrive while one is being decoded are dropped.
                    if (!imageProcessingInProgress) {
                        imageProcessingInProgress = true;

                        android.hardware.Camera.Parameters parameters = camera.getParameters();
                        Camera.Size size = parameters.getPreviewSize();
                        int width = size.width;
                        int height = size.height;

                        final byte[] data;
                        // In portrait the landscape luminance plane is rotated 90 degrees
                        // clockwise: source pixel (x, y) goes to row x, column height-1-y. For
                        // example, with width 4 and height 2, pixel (0,0) lands at index 0*2+2-0-1
                        // = 1. Only the luminance bytes are filled, which is all the luminance
                        // source reads.
                        if (Utils.getScreenOrientation(getApplicationContext())==Configuration.ORIENTATION_PORTRAIT) {
                            data = new byte[bytes.length];
                            for (int y = 0; y < height; y++) {
                                for (int x = 0; x < width; x++)
                                    data[x * height + height - y - 1] = bytes[x + y * width];
                            }
                            width = size.height;
                            height = size.width;
                        } else {
                            data = bytes;
                        }
                        // Swapped dimensions are written into size so the processor and the
                        // framing rect use the rotated frame's width and height.
                        size.width = width;
                        size.height = height;

                        backgroundHandler.post(new ImageProcessor(data, size, getFramingRectInPreview(size.width, size.height)));
                    }
                }
            });

            // The finder area is a 500 px square centred in the viewfinder view, 250 px from the
            // centre on each side.
            int offsetY = (int) (viewfinderView.getHeight()/2.0);
            int offsetX = (int) (viewfinderView.getWidth()/2.0);
            // rect area on the preview that corresponds to the viewfinder
            finderViewArea = new Rect(offsetX-250, offsetY-250, offsetX+250, offsetY+250);
            viewfinderView.setCameraPreviewFrame(finderViewArea);
            viewfinderView.drawViewfinder();

            try {
                // Preview errors from attaching the surface are silently ignored; autofocus is
                // triggered once with an empty callback.
                camera.setPreviewDisplay(surfaceView.getHolder());
                camera.startPreview();
                camera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean b, Camera camera) {

                    }
                });
            } catch (IOException err) {
            }
        }
    }

    /**
     * Detaches the surface and callback before stopping and releasing, so no frame reaches the
     * callback after release; camera is cleared only if every step succeeds.
     */
    private void stopCameraPreview() {
        try {
            camera.setPreviewDisplay(null);
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        } catch (Exception ie) {
            Log.d("xxx", "Exception when releasing camera:" + ie.getMessage());
        }
    }

    /**
     * Runs on the background thread; it decodes one frame and either opens the profile or reopens
     * the gate.
     */
    private class ImageProcessor implements Runnable {
        private final byte[] data;
        private Rect area;
        private android.hardware.Camera.Size size;
        public ImageProcessor(byte[] data, android.hardware.Camera.Size size, Rect area) {
            this.data = data;
            this.area = area;
            this.size = size;
        }

        @Override
        public void run() {
            Result rawResult = null;
            try {
                // The crop must lie inside the frame, or the constructor throws, and the catch
                // below treats that as no code found.
                PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, area.left, area.top, area.width(), area.height(), false);

                if (source != null) {
                    BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
                    rawResult = multiFormatReader.decodeWithState(bitmap);
                }
            } catch (Exception e) {
                // no qr code?
            } finally {
                // Resetting after every attempt, success or failure, clears the reader state
                // before the next frame.
                multiFormatReader.reset(); // this is important!!
            }

            // On success the gate is left closed, so no further frames are decoded while the
            // profile is shown.
            if (rawResult != null && !rawResult.getText().isEmpty()) {
                // the QR code holds a username; show that profile
                Intent intent = new Intent(getApplicationContext(), ProfileViewActivity.class);
                intent.putExtra("return_result", true);
                intent.putExtra("username", rawResult.getText());
                startActivityForResult(intent, PROFILE_VIEW_CODE);
            } else {
                // No code found, so the next preview frame may be decoded.
                SettingScanQRCodeActivity.this.imageProcessingInProgress = false;
            }
        }
    }

    /**
     * Scales the view-space finder rectangle by preview size over surface size, e.g. left 290 on a
     * 1080 px wide surface with a 720 px preview becomes 193.
     */
    public synchronized Rect getFramingRectInPreview(int previewWidth, int previewHeight) {
        Rect rect = new Rect(finderViewArea);
        // Map to the preview's coordinate system..
        rect.left = (int) ((double) rect.left * previewWidth / surfaceView.getWidth());
        rect.right = (int) ((double) rect.right * previewWidth / surfaceView.getWidth());
        rect.top = (int) ((double) rect.top * previewHeight / surfaceView.getHeight());
        rect.bottom = (int) ((double) rect.bottom * previewHeight / surfaceView.getHeight());
        return rect;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (cameraAvailable) {
            startCameraPreview();
        }
        surfaceAvailable = true;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the flag changes; the camera itself is released in onPause.
        surfaceAvailable = false;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PROFILE_VIEW_CODE) {
            finish();
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                cameraAvailable = true;
                // The surface may not exist yet when permission is granted; then surfaceCreated
                // starts the preview.
                if (surfaceAvailable) {
                    startCameraPreview();
                }
            } else {
                Toast.makeText(getApplicationContext(), R.string.camera_grant_permission, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
