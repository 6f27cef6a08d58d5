package pt.elsif.wefatline;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.barcode.BarcodeDetector;

/**
 * Camera scanner with Google's barcode detector (scanner type 0). Returns RESULT_OK with the code
 * in "barcode", or with "TipoCodigoBarras" when the user picks another scanner type, which
 * frmScanner_0 then starts instead. Cancelar and Back give RESULT_CANCELED.
 */
public class frmScanner_1_Ggle extends EActivity {

	private Context mctx;
	private ImageView imgCamara;
	private Esel selTipoLeitor;
	private EBotao butCancelar;
	private CameraSource camara;
	private BarcodeDetector detector;

	// The only value callers pass, "Op", changes nothing on this screen.
	public static Intent GetBaseIntent(Context context, String op) {
		return new Intent(context, frmScanner_1_Ggle.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mctx = this;
		setTitle("Leitura de código");
		setContentView(R.layout.frmscanner_1_ggle);

		MainMod.Aplica_Gradientes_Activity(this, R.id.frmscanner_1_ggle_lo_base);

		imgCamara = (ImageView) findViewById(R.id.imgCamara);

		// Another scanner type goes back to frmScanner_0, which saves it and starts that scanner.
		selTipoLeitor = (Esel) findViewById(R.id.selTipoLeitor);
		selTipoLeitor.e_setTitle("Tipo de leitor", false);
		selTipoLeitor.e_setLista(MainMod.ListaTipoCodBarras);
		selTipoLeitor.setOnClicouListener(new Esel.onClicouListener() {
			@Override
			public void onClicou(Esel.Record record) {
				if (!record.key.equals("0")) {
					Intent i = new Intent();
					i.putExtra("TipoCodigoBarras", record.key);
					Termina(i);
				}
			}
		});

		// An activity's result is RESULT_CANCELED until set.
		butCancelar = (EBotao) findViewById(R.id.butCancelar);
		butCancelar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				camara.stop();
				finish();
			}
		});

		detector = new BarcodeDetector();
		camara = new CameraSource(mctx, new CameraSource.FrameListener() {
			@Override
			public void onFrame(Bitmap frame) {
				imgCamara.setImageBitmap(frame);
				String codigo = detector.detect(frame);
				if (codigo != null) {
					Intent i = new Intent();
					i.putExtra("barcode", codigo);
					Termina(i);
				}
			}
		});
	}

	private void Termina(Intent result) {
		camara.stop();
		setResult(RESULT_OK, result);
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		camara.start();
	}

	@Override
	protected void onPause() {
		camara.stop();
		super.onPause();
	}
}
