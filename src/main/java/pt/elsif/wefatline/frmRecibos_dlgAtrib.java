/*
 * Asks for the amount to allocate to one receipt document, plus an optional prompt-payment
 * discount given either as a percentage or as a value. The constructor fills five EValor fields
 * from its arguments. The total and balance fields are read-only, and the two discount fields are
 * enabled only when afecta equals "D+". Leaving the percentage field recomputes the discount value
 * through MainMod.CalculaDescPP_ and then the amount. Leaving the value field recomputes only the
 * amount, as balance minus discount. Save repeats the calculation for a field that still has
 * focus, checks the bounds and reports percentage, discount value and amount to the listener.
 * SelVal then selects the amount field shortly after opening.
 */
package pt.elsif.wefatline;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

public class frmRecibos_dlgAtrib extends EDialog {
	
	/**
	 * Supplies the DecTotalGeral and ArreTotalGeral rounding for the computed amount and is passed
	 * into the discount calculation. It must be non-null once CalculaDescPP runs.
	 */
	TBL_Clientes m_cliente = null;   
	
	/**
	 * Only the exact value "D+" enables discount editing. A null value would throw in the
	 * constructor's equals call.
	 */
	String m_afecta =  "";	
	
    /**
     * m_incidesemiva and m_iva are kept only to be passed unchanged to MainMod.CalculaDescPP_ when
     * the percentage changes.
     */
    double m_incidesemiva = 0;
    
    double m_iva = 0;
	
	EProgressDialog m_pgDialog;
	
	EValor m_evalAtribTotalDoc;
	EValor m_evalAtribPorAtribuir;
	EValor m_evalAtribAAtribuir;
	EValor m_evalAtribPerDescPP;
	EValor m_evalAtribValDescPP;
	
	private Context mctx;
	
	private boolean bigscr = false;
	
	public interface onSelectListener {
	    void onSelect(double percdesc, double valordesc, double valoratibuir);
	}

	private onSelectListener mListener;
	
	public void setOnSelectListener(onSelectListener l) {
		mListener = l;
	}
	
	/**
	 * aa is the initial amount to allocate and porAtribuir the document balance that every save
	 * check compares against.
	 */
	public frmRecibos_dlgAtrib(Context context, TBL_Clientes cliente, String afecta, double percdespp, double valdespp, double aa,
			double totaldoc, double porAtribuir, double incideviva, double iva ) {
		super(context);

		mctx = context;
		
		m_cliente = cliente;  
		m_afecta = afecta;  
		m_incidesemiva = incideviva;
		m_iva = iva;
		
		this.setCancelable(false); 
		e_set_Perc_height(0.7f);
		e_set_Perc_width(0.9f);
		
		
	    setContentView(R.layout.frmrecibos_atrib);
	    
	    m_evalAtribTotalDoc = (EValor)findViewById(R.id.frmRecibos_Atrib_evalTotalDoc);
	    m_evalAtribTotalDoc.setEnabled(false);
	    m_evalAtribTotalDoc.e_setNumDec(MainMod.config_ParamGeral.CasaDec);
    	m_evalAtribTotalDoc.e_setValor(totaldoc);
    	
    	m_evalAtribPorAtribuir = (EValor)findViewById(R.id.frmRecibos_Atrib_evalSaldoDoc);
    	m_evalAtribPorAtribuir.setEnabled(false);
    	m_evalAtribPorAtribuir.e_setNumDec(MainMod.config_ParamGeral.CasaDec);
    	m_evalAtribPorAtribuir.e_setValor(porAtribuir);
    	
    	m_evalAtribAAtribuir = (EValor)findViewById(R.id.frmRecibos_Atrib_evalAAtribuir);
    	m_evalAtribAAtribuir.e_setNumDec(MainMod.config_ParamGeral.CasaDec);
    	m_evalAtribAAtribuir.e_setValor(aa);
    	    	
    	m_evalAtribPerDescPP = (EValor)findViewById(R.id.frmRecibos_Atrib_evalPercDescPP);
	    m_evalAtribPerDescPP.e_setNumDec(MainMod.config_ParamGeral.CasaDec);
    	m_evalAtribPerDescPP.e_setValor(percdespp);
    	m_evalAtribPerDescPP.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The typed text is forced into the field's value first. The recalculation runs
				// only when focus leaves, so typing alone does not rewrite the other fields.
				m_evalAtribPerDescPP.e_forcavalidacao();
								
				if (!hasFocus)
					CalculaDescPP(true);
			}
		});
    	m_evalAtribPerDescPP.setOnValorChangedListener(new EValor.onValorChangedListener() {
			
			@Override
			public void onValorChanged(View v) {
				
			}
		});
    	m_evalAtribValDescPP = (EValor)findViewById(R.id.frmRecibos_Atrib_evalValDescPP);
	    m_evalAtribValDescPP.e_setNumDec(MainMod.config_ParamGeral.CasaDec);
    	m_evalAtribValDescPP.e_setValor(valdespp);
    	m_evalAtribValDescPP.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				m_evalAtribValDescPP.e_forcavalidacao();
								
				if (!hasFocus)
					CalculaDescPP(false);
			}
		});
    	m_evalAtribValDescPP.setOnValorChangedListener(new EValor.onValorChangedListener() {
			
			@Override
			public void onValorChanged(View v) {
				
			}
		});
    	
    	if (!m_afecta.equals("D+")) {
    		m_evalAtribPerDescPP.setEnabled(false);
    		m_evalAtribValDescPP.setEnabled(false);
    	}
    	
	    Funcoes.void_SizeDialog_Perc(mctx, this, .6f, 0.75);
			            
	        
	    EBotao but = (EBotao) findViewById(R.id.frmRecibos_Atrib_butGravar);
	    but.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Validation is forced on all three fields so that text still being typed counts
				// in the checks below.
				m_evalAtribValDescPP.e_forcavalidacao();
				m_evalAtribPerDescPP.e_forcavalidacao();				
				m_evalAtribAAtribuir.e_forcavalidacao();
				
				// A field that still has focus has not run its focus-loss recalculation yet. Doing
				// it here makes the checks see the derived amount.
				if (m_evalAtribPerDescPP.hasFocus())
					CalculaDescPP(true);
				else if (m_evalAtribValDescPP.hasFocus())
					CalculaDescPP(false);
				
				EAlert alert = new EAlert(mctx);
				
				if (m_evalAtribAAtribuir.e_getValor() < 0) {
					alert.e_ShowInfoAlert("Atenção", "Não pode atribuir valores negativos!", "OK", null);
					return;
				}
				if (m_evalAtribAAtribuir.e_getValor() > m_evalAtribPorAtribuir.e_getValor()) {
					alert.e_ShowInfoAlert("Atenção", "Não pode atribuir valor superior ao saldo do documento!", "OK", null);
					return;
				}
				if (m_evalAtribValDescPP.e_getValor() > m_evalAtribPorAtribuir.e_getValor()) {
					alert.e_ShowInfoAlert("Atenção", "O valor do desconto PP não pode ser superior ao saldo do documento!", "OK", null);
					return;
				}
				
				
				if (m_evalAtribValDescPP.e_getValor() < 0 || m_evalAtribPerDescPP.e_getValor() < 0) {
					alert.e_ShowInfoAlert("Atenção", "O desconto PP não pode ser negativo!", "OK", null);
					return;
				}
				
				EBigDecimal m_atr = new EBigDecimal(m_evalAtribAAtribuir.e_getValor());
				EBigDecimal m_ddpp= new EBigDecimal(m_evalAtribValDescPP.e_getValor());
				
				
				// The sum is checked in EBigDecimal, which catches cases each single check allows.
				// For example, with balance 100, amount 95 and discount 10, the total of 105 is
				// rejected.
				if ( new EBigDecimal(0).add(m_atr).add(m_ddpp).compareTo(new EBigDecimal(m_evalAtribPorAtribuir.e_getValor())) > 0 ) {
					alert.e_ShowInfoAlert("Atenção", "O valor a atribuir mais o desconto de pronto pagamento não pode ser superior ao saldo do documento!", "OK", null);
					return;
				}
					
				
				if (m_evalAtribPerDescPP.e_getValor() > 100) {
					alert.e_ShowInfoAlert("Atenção", "O desconto PP não pode ser superior a 100%!", "OK", null);
					return;
				}
				
				if (m_evalAtribPerDescPP.e_getValor() < 0) {
					alert.e_ShowInfoAlert("Atenção", "O desconto PP não pode ser negativo!", "OK", null);
					return;
				}
				
				// The values are reported as plain doubles in the order percentage, discount
				// value, amount.
				if (mListener != null)
					mListener.onSelect(m_evalAtribPerDescPP.e_getValor(), m_evalAtribValDescPP.e_getValor(), m_evalAtribAAtribuir.e_getValor());
				
				dismiss();
			}
		});
	    but = (EBotao) findViewById(R.id.frmRecibos_Atrib_butCancelar);
	    but.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});    
	    
	    new SelVal().execute();
	}
	
	/**
	 * With percentagem true, it first derives the discount value from the percentage. In both
	 * cases it then sets the amount to balance minus discount, rounded with the client's settings.
	 * For example, a balance of 100.00 and a discount of 2.50 give 97.50.
	 */
	private void CalculaDescPP (boolean percentagem) {
		int sem_iva = 0;
		
		if (percentagem) {
			DB_Transf db = new DB_Transf(mctx, "Recibos_Docs.db3");		
			
			db.open();
		
			// Only the first Documentos row in Recibos_Docs.db3 is read. If there is no row,
			// sem_iva stays 0.
			Cursor cursor = db.rawQuery_COLLATE("Select chkCalculaSemIva from Documentos Limit 1", null);
			if(cursor != null){
				if (cursor.moveToFirst()){
					sem_iva = cursor.getInt(0);
				}
				cursor.close();
			}
			db.close();
			
			EBigDecimal descPP = MainMod.CalculaDescPP_(sem_iva, new EBigDecimal(m_iva), new EBigDecimal(m_evalAtribPorAtribuir.e_getValor()), 
					new EBigDecimal(m_evalAtribTotalDoc.e_getValor()), new EBigDecimal(m_evalAtribPerDescPP.e_getValor()), new EBigDecimal(m_incidesemiva), m_cliente);
			m_evalAtribValDescPP.e_setValor(descPP.CurrentValue().doubleValue());
		}
		
		EBigDecimal atr = new EBigDecimal(m_evalAtribPorAtribuir.e_getValor()).subtract(new EBigDecimal(m_evalAtribValDescPP.e_getValor()));
		// Rounding uses the client's DecTotalGeral decimals and ArreTotalGeral mode before the
		// value is shown.
		atr.Arredonda(m_cliente.DecTotalGeral, m_cliente.ArreTotalGeral);

		m_evalAtribAAtribuir.e_setValor(atr.CurrentValue().doubleValue());
	}
	
	
	// Selects the amount field shortly after the dialog is shown
	private class SelVal extends EAsyncTask<Void, Void, Void> {
		
		@Override
		protected Void doInBackground(Void... arg0) {
			
			try {
				// The wait runs off the UI thread so that the selection happens after the dialog
				// has had time to appear. An interruption only ends the wait early.
				Thread.sleep(250);
			} catch (InterruptedException e) {
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// Runs on the UI thread after the delay, so the field can be selected directly.
			m_evalAtribAAtribuir.e_Sel();
		}
		
	}

}
