package pt.elsif.wefatline;

import android.app.Activity;
import android.content.Context;

import com.google.zxing.integration.android.IntentIntegrator;

/**
 * Camera scanner for 1D barcodes (zxing-android-embedded). It opens the library's capture screen
 * for a result on the calling activity (frmScanner_0), which reads the code with
 * IntentIntegrator.parseActivityResult.
 */
public class frmScanner_1_ZXing1D {

	public static void InitScan(Context ctx) {
		IntentIntegrator integrator = new IntentIntegrator((Activity) ctx);
		// frmScanner_0 tells the scanner types apart by this request code
		integrator.setRequestCode(MainMod.FRMSCANNER_1_ZXING1D);
		integrator.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES);
		integrator.setPrompt("Aponte a câmara para o código de barras");
		integrator.initiateScan();
	}
}
