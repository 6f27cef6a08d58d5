/*
 * Asks for one amount for a receipt and passes it to the registered listener. The dialog cannot be
 * dismissed by tapping outside it, and the amount field is focused when it is built. Save rejects
 * zero or negative values with an alert and keeps the dialog open. Cancel closes it without
 * calling the listener.
 */
package pt.elsif.wefatline;

import android.content.Context;
import android.view.View;

public class frmRecibos_dlgAtribAntSald extends EDialog {
	
	EProgressDialog m_pgDialog;
	
	EValor m_evalAtribTotalDoc;
	
	private Context mctx;
	
	private boolean bigscr = false;
	
	public interface onSelectListener {
    	void onSelect(double valor);
	}

	private onSelectListener mListener;
	
	public void setOnSelectListener(onSelectListener l) {
	    mListener = l;
	}
	
	public frmRecibos_dlgAtribAntSald(Context context) {
		super(context);

		mctx = context;
		
		this.setCancelable(false); 
		e_set_Perc_height(0.34f);
		e_set_Perc_width(0.90f); 
		
		
	    setContentView(R.layout.frmrecibos_atrib_antsalval);
	    
	    m_evalAtribTotalDoc = (EValor)findViewById(R.id.frmRecibos_Atrib_ant_sal_evalTotalRecibo);	    
	    // Decimal places follow the general CasaDec setting, as in the other receipt dialogs.
	    m_evalAtribTotalDoc.e_setNumDec(MainMod.config_ParamGeral.CasaDec);
	    	    
	    Funcoes.void_SizeDialog_Perc(mctx, this, .34f, 0.9f);
			            	        
	    EBotao but = (EBotao) findViewById(R.id.frmRecibos_Atrib_ant_sal_butGravar);
	    but.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				EAlert alert = new EAlert(mctx);
				// Zero counts as invalid: 0 is rejected while 0.01 is accepted.
				if (m_evalAtribTotalDoc.e_getValor() <= 0) {
					alert.e_ShowInfoAlert("Atenção", "O valor tem que ser maior que zero!", "OK", null);
					return;
				}
								
				// Without a listener the value is dropped, but the dialog still closes.
				if (mListener != null)
					mListener.onSelect(m_evalAtribTotalDoc.e_getValor());
				
				dismiss();
			}
		});
	    but = (EBotao) findViewById(R.id.frmRecibos_Atrib_ant_sal_butCancelar);
	    but.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});    
	    
	    m_evalAtribTotalDoc.requestFocus();
	    
	}

}
