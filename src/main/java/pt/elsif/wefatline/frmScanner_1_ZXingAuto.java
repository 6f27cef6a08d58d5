package pt.elsif.wefatline;

import android.app.Activity;
import android.content.Context;

import com.google.zxing.integration.android.IntentIntegrator;

/**
 * Camera scanner for every barcode format, QR codes included (zxing-android-embedded). It opens
 * the library's capture screen for a result on the calling activity (frmScanner_0), which reads
 * the code with IntentIntegrator.parseActivityResult.
 */
public class frmScanner_1_ZXingAuto {

	public static void InitScan(Context ctx) {
		IntentIntegrator integrator = new IntentIntegrator((Activity) ctx);
		// frmScanner_0 tells the scanner types apart by this request code
		integrator.setRequestCode(MainMod.FRMSCANNER_1_ZXINGAUTO);
		integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
		integrator.setPrompt("Aponte a câmara para o código");
		integrator.initiateScan();
	}
}
