/*
 * An activity with no screen of its own. It launches the barcode scanner chosen in the saved
 * setting "frmscanner_touse" and returns the scanned code to its caller in a "barcode" extra.
 * Setting 0 starts the frmScanner_1_Ggle activity, while 1 and 2 start ZXing scans through those
 * classes' InitScan. When a scanner returns RESULT_OK with a TipoCodigoBarras extra naming a
 * different scanner, that number is saved and the new scanner starts instead. Otherwise the result
 * is forwarded and the activity finishes.
 */
package pt.elsif.wefatline;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class frmScanner_0 extends EActivity {
	
    private Context mctx;
    
    public static Intent GetBaseIntent(Context context) {
    	
    	return new Intent(context, frmScanner_0.class);
    }
    
    @Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
    	mctx = this;
	
	    startScanner();
	}
	
	private void startScanner() {
        int scan_toUse = SaveSettings.getIntSetting(mctx, "frmscanner_touse", 0);	 
        
        if (scan_toUse == 0)
        	startActivityForResult(frmScanner_1_Ggle.GetBaseIntent(mctx, "Op"), MainMod.FRMSCANNER_1_GGLE);
        else if (scan_toUse == 1)
        	frmScanner_1_ZXing1D.InitScan(mctx);
        else if (scan_toUse == 2)
        	frmScanner_1_ZXingAuto.InitScan(mctx);        		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	    super.onActivityResult(requestCode, resultCode, intent);
	    
	    int scanner_tochange = 0;
	    boolean bol_scanner_tochange = false;
	    
	    // Maps the request code back to the scanner number that produced it. An unrecognised code
	    // leaves 0.
	    if (requestCode == MainMod.FRMSCANNER_1_GGLE) scanner_tochange = 0;
	    else if (requestCode == MainMod.FRMSCANNER_1_ZXING1D) scanner_tochange = 1;
	    else if (requestCode == MainMod.FRMSCANNER_1_ZXINGAUTO) scanner_tochange = 2;

	    // The scanner may ask to switch to another scanner type; if so, restart with it
	    if (resultCode == RESULT_OK) {
        
		    if (intent.hasExtra("TipoCodigoBarras")) {
		    
			    // The extra must hold a decimal integer string, or Integer.valueOf throws.
			    int val = Integer.valueOf(intent.getStringExtra("TipoCodigoBarras"));
	
			    if (val != scanner_tochange) {
			   	 scanner_tochange = val; 
			   	 bol_scanner_tochange = true;
			    }
		    }
	    }
	    
	    // The setting is saved on every result, including a cancel, so the scanner just used or
	    // switched to becomes the default.
	    SaveSettings.setIntSetting(mctx, "frmscanner_touse", scanner_tochange);
	    
	    if (bol_scanner_tochange) {
	    	startScanner();
	    
	    } else {
		    Intent i = new Intent();
	        String barcode = "";
	        
	        if (resultCode == RESULT_OK) {
		        
			    // The Ggle scanner returns the code directly, while ZXing results go through
			    // IntentIntegrator. Null contents leave an empty string, which is still returned
			    // as RESULT_OK.
			    if (requestCode == MainMod.FRMSCANNER_1_GGLE) barcode = intent.getStringExtra("barcode");
			    else {
			        IntentResult scanResult = IntentIntegrator.parseActivityResult(resultCode, intent);
			        if (scanResult.getContents() != null) barcode = scanResult.getContents();
			    }
			    
		        i.putExtra("barcode", barcode);
		        setResult(RESULT_OK, i);
		        
	        } else setResult(RESULT_CANCELED);
	        
	        finish();	  
	    }
	}  

}
