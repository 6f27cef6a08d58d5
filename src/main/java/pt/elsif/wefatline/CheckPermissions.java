/*
 * Activity that asks for the permissions listed by MainMod.checkPermissions and moves on to WMenu
 * once nothing is outstanding. RequestPermissions asks only for those not yet granted and counts
 * each request in conta. The result callback re-checks and retries. After repeated refusals it
 * shows an alert, and dismissing that alert closes the activity.
 */
package pt.elsif.wefatline;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import java.util.ArrayList;

public class CheckPermissions extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

	private Context mctx;
	private int conta = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mctx = this;

		RequestPermissions();

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// The request code and grant arrays are ignored, and the state is re-read from
		// MainMod.checkPermissions instead.
		if (MainMod.checkPermissions(mctx).length == 0){
			startActivity(new Intent(this.getApplicationContext(), WMenu.class));
			this.finish();
		}else{
			// Trace: the request from onCreate sets conta to 1, and two retries bring it to 2 and
			// then 3. A third refusal therefore shows the alert.
			if (conta <= 2){
				RequestPermissions();
			}else{
				EAlert alert = new EAlert(mctx);
				alert.setOnClicouListener(new EAlert.onClicouListener() {
					@Override
					public void Clicou(Context ctx, int btn, String tag, String msg, String posLabel, Object param) {
						// Closes the activity without opening the menu.
						CheckPermissions.this.finish();
					}
				});
				alert.e_ShowInfoAlert(
						"Atenção",
						"Não concedeu todas as permissões\nA aplicação não pode funcionar corretamente!\nPara resolver, vá a definições e conceda as permissões requisitadas à aplicação!",
						"Ok",
						null
				);
			}
		}
	}

	private void RequestPermissions(){
		String[] lista = MainMod.checkPermissions(mctx);
		ArrayList<String> a_req = new ArrayList<>();
		for (int i = 0; i < lista.length; i++) {
			if (ActivityCompat.checkSelfPermission(mctx, lista[i]) != PackageManager.PERMISSION_GRANTED) {
				a_req.add(lista[i]);
			}
		}
		if (a_req.size() > 0){
			ActivityCompat.requestPermissions(
					this,
					a_req.toArray(new String[a_req.size()]),
					10
			);
			conta += 1;		// incrementa a contagem.
		}else{
			// If nothing needs requesting, the activity goes straight to WMenu and no callback
			// comes back.
			startActivity(new Intent(this.getApplicationContext(), WMenu.class));
			this.finish();
		}
	}
}
