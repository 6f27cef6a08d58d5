// Stand-in for the camera (the camera source of Google's camera barcode API), written for this
// project: there is no camera here. What stands in front of its lens is a picture file,
// LENS_FILE in the app's files folder: while started, it reads that picture twice a second and
// hands it to the listener as a frame, on the main thread. No file, no frame.
package com.google.android.gms.vision;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class CameraSource {

	public interface FrameListener {
		void onFrame(Bitmap frame);
	}

	public static final String LENS_FILE = "camara.png";

	private final File lens;
	private final FrameListener listener;
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable grab = new Runnable() {
		@Override
		public void run() {
			// the next frame is queued first, so that a listener that stops the camera drops it
			handler.postDelayed(this, 500);
			Bitmap frame = null;
			if (lens.exists()) {
				try (FileInputStream in = new FileInputStream(lens)) {
					frame = BitmapFactory.decodeStream(in);
				} catch (IOException e) {
					// no picture this time
				}
			}
			if (frame != null) listener.onFrame(frame);
		}
	};

	public CameraSource(Context context, FrameListener listener) {
		this.lens = new File(context.getFilesDir(), LENS_FILE);
		this.listener = listener;
	}

	public void start() {
		handler.removeCallbacks(grab);
		handler.post(grab);
	}

	public void stop() {
		handler.removeCallbacks(grab);
	}
}
