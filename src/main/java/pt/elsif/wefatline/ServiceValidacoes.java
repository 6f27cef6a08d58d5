/*
 * Sends entered data to a remote validation call on a background task and routes the outcome to up
 * to three optional listeners. Valida and Valida_Guias each build a ValidaSrv with a different set
 * of fields filled in, then start it. The task shows an optional progress dialog and calls
 * ServiceConnect.WeFatLine_Validacoes with the file name Validacoes.db3. On success it reads that
 * file's Mensagens table to decide whether the user must review messages before onValidou fires.
 * Set the listeners and the dialog flag before calling, because the task reads the outer fields
 * only when its callbacks run.
 */
package pt.elsif.wefatline;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;

public class ServiceValidacoes
{
	/**
	 * Read in both onPreExecute and onPostExecute, so changing it while a task is running changes
	 * whether that task creates or dismisses its dialog.
	 */
	private boolean mUsePgDialog = true;
	Context m_ctx;
	/**
	 * Kept on the outer instance rather than on the task, so every task started from this object
	 * writes to and dismisses this same reference.
	 */
	EProgressDialog m_dlg;
	
	/**
	 * Receives the db3 file name and the final outcome, either at once or after the message dialog
	 * reports back.
	 */
	private onValidouListener onValidou=null;
	/**
	 * Fired on the failure path, after any alert has been shown.
	 */
	private onErrorListener mOnError = null;
	/**
	 * Fired first on success, before this class opens the db3 file to read Mensagens.
	 */
	private onChegouListener onChegou = null;
	
	public ServiceValidacoes(Context ctx)
	{
		m_ctx = ctx;
	}
	
	public void setUseProgressDialog(boolean use)
	{
		mUsePgDialog=use;
	}
	
	public boolean getUseProgressDialog()
	{
		return mUsePgDialog;
	}
	
	public void setOnValidouListener(onValidouListener listener)
	{
		onValidou = listener;
	}

	public void setOnErrorListener(onErrorListener listener)
	{
		mOnError = listener;
	}
	
	public void setOnChegouListener(onChegouListener listener)
	{
		onChegou = listener;
	}
	
	/**
	 * Validates only the guide fields. The three guide values and the options string pass straight
	 * through, and every document, line and discount field is sent as "" or 0. The date slot gets
	 * ano with -00-00 appended, so an ano of A becomes A-00-00.
	 */
	public void Valida_Guias( String titulo, 
			                  String data,
			                  String ano,
			                  String tipo_GT,
			                  String numero_GT,
			                  String ano_GT,
			                  String opcoes_a_validar)
	{
		ValidaSrv m_srv = new ValidaSrv(m_ctx,
				   titulo,data,"",
				   "","",ano + "-00-00",0,
		           "","","",
		           "",0,0,0, 0, 0,
		           "","",
		          "",
		          "", 
		          tipo_GT,
		          numero_GT,
		          ano_GT,
		          opcoes_a_validar,
		          0,
		           "","","","","","","",
		           "","","",0, "","","", "","","","","","");
		
		
		// execute only starts the task, and the outcome reaches the caller solely through the
		// listeners.
		m_srv.execute();
	}
	
	/**
	 * Passes every document and line field straight through but sends the three guide fields as
	 * empty strings, the reverse of Valida_Guias.
	 */
	public void Valida( String titulo, 
			            String tipo,
			            String numero,
			            String armazem,
			            String cliente,
			            String data,
			            double valordoc,
			            String tipodev,
			            String numerodev,
			            String anodev,
			            String produto,
			            double quantidade,
			            double preco,
			            double d1, double d2, double d3,
			            String lote,
			            String unidade,
			            String contribuinte,
			            String pais,
			            String opcoes_a_validar,
			            double descfin,
			            String promocaoprecovalor,
			            String cae,
			            String motise1,String motise2,String motise3,String motise4,String motise5,String motise6,
			            String fs_tipofatura, String fs_tiporecibo, int numregisto,
			            String estacao,
			            String sexo,
			            String referencia,
			            String modelo,
			            String cor, String tamanho, String comprimento,String fornece,
			            String numEnc)
	{
		ValidaSrv m_srv = new ValidaSrv(m_ctx,
				   titulo,tipo,numero,armazem,cliente,data,valordoc,
		           tipodev,numerodev,anodev,produto,quantidade,preco,d1, d2, d3,
				   lote,unidade,contribuinte,pais,"","",
		           "",
		          opcoes_a_validar,descfin,promocaoprecovalor,cae,
		          motise1,motise2,motise3,motise4,motise5,motise6,
		          fs_tipofatura, fs_tiporecibo, numregisto, estacao, sexo, referencia, modelo, cor, tamanho, comprimento,fornece, numEnc);
		
		
		m_srv.execute();
	}
	
	public interface onErrorListener
	{
		void onError();
	}
	
	public interface onValidouListener
	{
		void onValidou(String db3_filename, boolean bResult);
	}

	public interface onChegouListener
	{
		void onChegou(String db3_filename);
	}

	
	/**
	 * Built once per request and holds its own copy of the request fields, while the listeners,
	 * the dialog flag and m_dlg are read from the outer instance.
	 */
	private class ValidaSrv extends EAsyncTask<Void, Void, RetDiversos>
	{
		Context mctx;
		String m_titulo;
		String m_tipo;
		String m_numero;
		String m_armazem;
		String m_cliente;
		String m_contribuinte;
		String m_pais;
		String m_data;
		double m_valordoc;
		String m_produto;
		double m_quantidade;
		double m_preco;
		String m_tipodev;
		String m_numerodev;
		String m_anodev;
		String m_lote;
		String m_unidade;
		double m_d1, m_d2, m_d3;
		String m_tipo_guia_t;
		String m_numero_guia_t;
		String m_ano_guia_t;
		String m_opcoes_a_validar;
		double m_descfin;
		String m_promocaoprecovalor;
		String m_cae;
		String m_motise1,m_motise2,m_motise3,m_motise4,m_motise5,m_motise6;
        String m_fs_tipofatura;
		String m_fs_tiporecibo;
		int m_numregisto;
		String mEstacao;
		String mSexo;
		String mReferencia;
		String mModelo;
		String mCor;
		String mTamanho;
		String mComprimento;
		String mFornece;
		String mNumEnc;

		/**
		 * Fixed name of the local file that the remote call is given and that onPostExecute then
		 * opens; the listeners receive this same name.
		 */
		public final String m_db3_filename = "Validacoes.db3";

		public ValidaSrv(Context ctx,
				         String titulo,
				         String tipo,
		                 String numero,
		                 String armazem,
		                 String cliente,
		                 String data,
		                 double valordoc,
		                 String tipodev,
		                 String numerodev,
		                 String anodev,
		                 String produto,
		                 double quantidade,
		                 double preco,
		                 double d1, double d2, double d3,
		                 String lote,
		                 String unidade,
		                 String contribuinte,
		                 String pais,
		                 String tipo_guia_t,
		                 String numero_guia_t,
		                 String ano_guia_t,
		                 String opcoes_a_validar,
		                 double descfin,
		                 String promocaoprecovalor, 
		                 String cae,
		                 String motise1,String motise2,String motise3,String motise4,String motise5,String motise6,
		                 String fs_tipofatura, String fs_tiporecibo, int numregisto, String estacao, String sexo, String referencia, String modelo, String cor, String tamanho, String comprimento,String fornece,
		                 String numEnc)
		{
			mctx = ctx;
			m_titulo = titulo;
			m_tipo = tipo;
		    m_numero = numero;
			m_armazem = armazem;
	        m_cliente = cliente;
	        m_contribuinte = contribuinte;
		    m_pais = pais;
	        m_data = data;
	        m_valordoc = valordoc;
	        m_produto = produto;
	        m_quantidade = quantidade;
	        m_preco = preco;
	        m_tipodev = tipodev;
	        m_numerodev = numerodev;
	        m_anodev = anodev;
	        m_lote = lote;
	        m_unidade = unidade;
	        m_d1 = d1;
	        m_d2 = d2;
	        m_d3 = d3;
		    m_tipo_guia_t = tipo_guia_t;
		    m_numero_guia_t = numero_guia_t;
		    m_ano_guia_t = ano_guia_t;
		    m_opcoes_a_validar = opcoes_a_validar;
			m_descfin = descfin;
			m_promocaoprecovalor = promocaoprecovalor;
			m_cae = cae;
			m_motise1 = motise1;
			m_motise2 = motise2;
			m_motise3 = motise3;
			m_motise4 = motise4;
			m_motise5 = motise5;
			m_motise6 = motise6;
            m_fs_tipofatura = fs_tipofatura;
			m_fs_tiporecibo = fs_tiporecibo;
			m_numregisto = numregisto;
			mEstacao = estacao;
			mSexo = sexo;
			mReferencia = referencia;
			mModelo = modelo;
			mCor = cor;
			mTamanho = tamanho;
			mComprimento = comprimento;
			mFornece = fornece;
			mNumEnc = numEnc;
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// Uses the outer m_ctx, which is the same object the outer methods pass in as mctx.
			if (mUsePgDialog)
				m_dlg = EProgressDialog.e_CreateProgressDialog(m_ctx, false, "Validando dados introduzidos", "Aguarde por favor...");
		}
		
		@Override
		protected RetDiversos doInBackground(Void... params)
		{
			// The context is cast to Activity, so a ServiceValidacoes built with a Context that is
			// not an Activity throws ClassCastException here.
			ServiceConnect sc = new ServiceConnect((Activity)m_ctx,m_ctx,MainMod.WS_Service_ServerAddress);
			RetDiversos ret_diversos = null;
			
     		ret_diversos = sc.WeFatLine_Validacoes(m_db3_filename,
     					m_titulo,m_tipo,m_numero,m_armazem,
     					m_cliente,m_data,m_valordoc,m_tipodev,m_numerodev,m_anodev,
     					m_produto,m_quantidade,m_preco,m_d1,m_d2,m_d3, m_lote,m_unidade,m_contribuinte,m_pais,
     					m_tipo_guia_t, m_numero_guia_t, m_ano_guia_t,
     					m_opcoes_a_validar, m_descfin, m_promocaoprecovalor, m_cae, m_motise1, m_motise2,m_motise3,m_motise4,m_motise5,m_motise6, 
     					m_fs_tipofatura, m_fs_tiporecibo, m_numregisto, mEstacao, mSexo, mReferencia, mModelo, mCor, mTamanho, mComprimento, mFornece, mNumEnc);
			
			return ret_diversos;
		}
		
		@Override
		protected void onPostExecute(RetDiversos result)
		{
			super.onPostExecute(result);
			
			// Checks both the flag and the reference, since the flag may have been changed after
			// onPreExecute ran.
			if (mUsePgDialog && m_dlg!=null)
				m_dlg.e_dismiss();
			
			// boolResult picks between the message-review path and the error path; strResult is
			// read only when it is false.
			if (result.boolResult)
			{
				if (onChegou!=null)
					onChegou.onChegou(m_db3_filename);
				
				DB_Transf db = new DB_Transf(m_ctx, m_db3_filename);
				db.open();
				boolean isDados=false;
				// Only whether any row exists matters here. moveToFirst returns false on an empty
				// table, which leads straight to onValidou with true.
				Cursor c = db.rawQuery_COLLATE("Select * from Mensagens ", null);
				if (c!=null)
				{
					isDados = c.moveToFirst();
					c.close();
				}
				// The cursor and database are closed before any dialog is shown, so the dialog
				// starts with the file not held open by this method.
				db.close();
				if (isDados)
				{
					Dlg_Validacoes dlg = new Dlg_Validacoes(m_ctx);
					// Forwards the dialog's own boolean unchanged, so the dialog, not this task,
					// decides the reported outcome.
					dlg.setOnValidouListener(new Dlg_Validacoes.onValidouListener()
											 {
												@Override
												public void onValidou(boolean result)
												{
													if (onValidou!=null)
														onValidou.onValidou(m_db3_filename, result);
												}
											 });
					dlg.show();
				}
				else if (onValidou!=null)
					onValidou.onValidou(m_db3_filename, true);
			}
			else
			{
				EAlert dlg = new EAlert(m_ctx);

     		    // Messages of four characters or fewer show no alert, though onError still fires.
     		    // Longer ones lose their first four characters and gain a period, so abcdefg is
     		    // shown as efg.
     		    if(result.strResult.length()>4)
				   dlg.e_ShowInfoAlert("Atenção", result.strResult.substring(4) + ".", "Ok", null);

				if (mOnError!=null)
					mOnError.onError();
			}
		}
		
	}

}
