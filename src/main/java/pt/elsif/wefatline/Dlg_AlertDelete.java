/*
 * Builds and shows a modal confirmation dialog from its constructor. The dialog says the given
 * document will be marked as annulled, and it shows any alert text. Whatever the user chooses is
 * reported once through onDeleteAlertListener: true with the typed reason for OK, or false with an
 * empty reason for Cancel, and then the dialog dismisses itself. If EliminaMesmo is true and the
 * reason is blank, OK first asks again through an EAlert, and only that alert's second button goes
 * on. Because show() runs inside the constructor, the caller must set the listener right after
 * construction, before the user taps a button.
 */
package pt.elsif.wefatline;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

public class Dlg_AlertDelete extends Dialog
{
	public interface onDeleteAlertListener
	{
		void onDeleteAlert(boolean OK, String Tipo, String Numero, String Ano, String Motivo);
	}
	
	private Context mctx = null;
	
	private onDeleteAlertListener onDeleteAlert;
	
	private Dlg_AlertDelete thisInstance;
	
	private TextView tvDoc;
	private TextView tvAvisos;
	private ETextBox txtAvisos;
	private ETextBox txtMotivoDel;
	private EBotao butCancelar;
	private EBotao butOk;
	
	private String mTipo = "";
	private String mNumero = "";
	private String mAno = "";
	private boolean mEliminaMesmo = false;
	
	public void setOnDeleteAlertListener(onDeleteAlertListener onDeleteAlert)
	{
		// thisInstance is the same object as this, so this simply stores the listener on the
		// dialog.
		Dlg_AlertDelete.this.thisInstance.onDeleteAlert = onDeleteAlert;
	}
	
	public Dlg_AlertDelete(Context context, String Tipo, String Numero, String Ano, String Cliente, String Alerts, boolean EliminaMesmo)
	{
		super(context);
		mctx = context;
		
		thisInstance = this;
		
		mTipo = Tipo;
		mNumero = Numero;
		mAno = Ano;
		mEliminaMesmo = EliminaMesmo;
		
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(View.inflate(mctx, R.layout.dlg_alertdelete, null), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		tvDoc = (TextView)findViewById(R.id.dlgalertdelete_tvDoc);
		tvAvisos = (TextView)findViewById(R.id.dlgalertdelete_tvAvisos);
		txtAvisos = (ETextBox)findViewById(R.id.dlgalertdelete_txtAvisos);
		txtMotivoDel = (ETextBox)findViewById(R.id.dlgalertdelete_txtMotivoDel);
		butCancelar = (EBotao)findViewById(R.id.dlgalertdelete_butCancelar);
		butOk = (EBotao)findViewById(R.id.dlgalertdelete_butOk);
		
		txtMotivoDel.setText("");
		tvDoc.setText("O documento " + mTipo + " com o número " + mNumero + " de " + mAno + " para " + 
					  Cliente + " será marcado como anulado.");
		
		// The alert box appears only when Alerts has more than one character after trimming; a
		// single character or only whitespace hides both the label and the box.
		if (Alerts.trim().length() > 1)
		{
			txtAvisos.setVisibility(View.VISIBLE);
			tvAvisos.setVisibility(View.VISIBLE);
			txtAvisos.setText(Alerts);
		}
		else
		{
			txtAvisos.setVisibility(View.GONE);
			tvAvisos.setVisibility(View.GONE);
		}
		
		// The reason box is always editable.
		txtMotivoDel.setEnabled(true);
		
		butOk.setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View view)
			{
				// The reason is trimmed, so a reason made only of spaces counts as missing. When
				// EliminaMesmo is false, a blank reason is accepted without asking.
				if (txtMotivoDel.getText().toString().trim().length() == 0 && mEliminaMesmo)
				{
					EAlert oAlerta = new EAlert(mctx);
					oAlerta.setOnClicouListener(new EAlert.onClicouListener()
					{						
						@Override
						public void Clicou(Context context, int iBotao, String Origem, String requestCode, String resultCode, Object extras)
						{
							// Button indexes follow the order of the labels given below: 1 is
							// "Cancelar" (dialog stays open), 2 is "Ok".
							if (iBotao == 1)
							{
								txtMotivoDel.requestFocus();
							}
							else if (iBotao == 2)
							{
								if (thisInstance.onDeleteAlert != null)
								{
									// The reason is passed on exactly as typed, not trimmed.
									thisInstance.onDeleteAlert.onDeleteAlert(true, mTipo, mNumero, mAno, txtMotivoDel.getText().toString());
								}
								dismiss();
							}
						}
					});
					oAlerta.e_ShowMultiButtonAlert("Atenção", "Não indicou o motivo da eliminação\r\nPretende continuar?", null, "Cancelar", "Ok");
				}
				else
				{
					if (thisInstance.onDeleteAlert != null)
					{
						thisInstance.onDeleteAlert.onDeleteAlert(true, mTipo, mNumero, mAno, txtMotivoDel.getText().toString());
					}
					dismiss();
				}
			}
		});
		
		butCancelar.setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View view)
			{
				if (thisInstance.onDeleteAlert != null)
				{
					thisInstance.onDeleteAlert.onDeleteAlert(false, mTipo, mNumero, mAno, "");
				}
				dismiss();
			}
		});
		
		// The back key and taps outside the dialog do not close it, so a result only ever comes
		// from the two buttons.
		setCancelable(false);
		
		show();
	}
}
