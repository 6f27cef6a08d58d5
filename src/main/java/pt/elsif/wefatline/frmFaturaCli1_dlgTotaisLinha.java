/*
 * Shows the computed totals for one document line in a dialog. The constructor stores the line's
 * inputs, loads the layout and wires the close button. Each time the dialog is shown, a background
 * task sends the stored values to the web service and fills five labels in order from the reply.
 * Closing dismisses the dialog and then notifies the optional listener.
 */
package pt.elsif.wefatline;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class frmFaturaCli1_dlgTotaisLinha extends EDialog {

	/**
	 * Optional callback run after the close button dismisses the dialog; when null, closing only
	 * dismisses.
	 */
	private onSelectListener mListener;

	
	private String mdata="";
	private boolean bigscr = false;
	private Context mctx;
	
	
	String m_tipo;
	String m_cliente;
	String m_produto;
	double m_quant;
	double m_preco;
	double m_d1;
	double m_d2;
	double m_d3;
	String m_tabiva;
	
	EProgressDialog m_pgDialog;
	
	ETextView lblIliquido;
	ETextView lblDesconto;
	ETextView lblLiquido;
	ETextView lblIva;
	ETextView lblTotal;
	
	public interface onSelectListener
	{
		public void onSelect();
	}

	
	public void SetOnSelectListener(onSelectListener lst)
	{
		mListener = lst;
	}
	
	
	
	
	public frmFaturaCli1_dlgTotaisLinha(Context ctx,String tipo,String cliente,String produto,double quant,double preco,double d1,double d2,double d3,String tabiva)
	{
		super(ctx);
		mctx=ctx;
		
		m_tipo=tipo;
		m_cliente=cliente;
		m_produto=produto;
		m_quant=quant;
		m_preco=preco;
		m_d1=d1;
		m_d2=d2;
		m_d3=d3;
		m_tabiva=tabiva;
		
		e_set_Perc_height(0.4f);
		e_set_Perc_width(0.7f);
		
		setContentView(R.layout.frmfaturacli1_totais_linha);
		
		lblIliquido=(ETextView)findViewById(R.id.frmfaturacli1_totais_linha_lblLinIliquido);
		lblDesconto=(ETextView)findViewById(R.id.frmfaturacli1_totais_linha_lblLinDesconto);
		lblLiquido=(ETextView)findViewById(R.id.frmfaturacli1_totais_linha_lblLinLiquido);
		lblIva=(ETextView)findViewById(R.id.frmfaturacli1_totais_linha_lblLinIva);
		lblTotal=(ETextView)findViewById(R.id.frmfaturacli1_totais_linha_lblLinTotal);
		
		EBotao butFechar=(EBotao)findViewById(R.id.frmfaturacli1_totais_linha_butFechar);
		butFechar.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Dismissing before the callback means the listener runs with this dialog already
				// closed.
				dismiss();
				if(mListener!=null)
				{
					mListener.onSelect();
				}
			}
		});
		
		
		this.setOnShowListener(new OnShowListener()
		{
			@Override
			public void onShow(DialogInterface dialog)
			{
				// The listener fires on every show, so showing the dialog again starts a fresh
				// calculation with the same stored values.
				new CalculaLinha(mctx).execute();
			}
		});
	}
	
	
	private class CalculaLinha extends EAsyncTask< Void, Void,RetDiversos> 
	{
		Context mctx;
		/**
		 * This field shadows the dialog's own m_tipo and stays empty, which is why doInBackground
		 * reaches the dialog's value through the qualified outer reference.
		 */
		String m_tipo="";
		
		public CalculaLinha(Context ctx)
		{
			mctx=ctx;
		}

        @Override
        protected void onPreExecute() 
        {
            super.onPreExecute();
            m_pgDialog = EProgressDialog.e_CreateProgressDialog(mctx, false, "Calculando", "Aguarde por favor...");
        }
		
		
		@Override
		protected RetDiversos doInBackground(Void... params)
        {
			// The context given to the dialog must be an Activity, because the cast here happens
			// on the background thread.
			ServiceConnect sc = new ServiceConnect((Activity) mctx,mctx,MainMod.WS_Service_ServerAddress);
        	return sc.WeFatLine_FaturaCli1_TotaisLinha(frmFaturaCli1_dlgTotaisLinha.this.m_tipo,m_cliente,m_produto,m_quant,m_preco,m_d1,m_d2,m_d3,m_tabiva);
		}
		
		
        @Override
        protected void onPostExecute(RetDiversos res) 
        {
            super.onPostExecute(res);
            
            if(res.boolResult)
            {
            	// The reply must hold at least five parts separated by "<@>", mapped in order to
            	// the five labels.
            	String[] linhas=res.strResult.split("<@>");
            	
            	lblIliquido.setText(linhas[0]);
            	lblDesconto.setText(linhas[1]);
            	lblLiquido.setText(linhas[2]);
            	lblIva.setText(linhas[3]);
            	lblTotal.setText(linhas[4]);
            }
            
            // The progress dialog is closed on both success and failure; on failure the labels
            // keep whatever text they had.
            if (m_pgDialog != null) {
                m_pgDialog.e_dismiss();
            }
        }
		
	}
	
	

}
