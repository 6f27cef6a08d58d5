package pt.elsif.wefatline;

import android.app.Activity;
import android.content.Context;

/**
 * Sends the attribution list for one document to the web service in the background and reports the
 * outcome through onLancou.
 */
public class LancaAtribs extends EAsyncTask<Void, Void, RetDiversos>{
	private onLancou mOnLancouListener;
	EProgressDialog m_dlg;
	Context mctx;
	private boolean mUsePgDialog=true;
	String m_tipo, m_numero, m_data, m_cliente, m_listaatrib;

	public void setOnLancouListener(onLancou listener) {
		this.mOnLancouListener = listener;
	}

	public void setUseProgressDialog(boolean b){mUsePgDialog=b;}
	
	public boolean getUseProgressDialog(){return mUsePgDialog;}

	public LancaAtribs(Context ctx, String tipo, String numero, String data,
			String cliente, String listaatrib) {
		
		mctx=ctx;
		m_tipo=tipo;
		m_data=data;
		m_numero=numero;
		m_listaatrib=listaatrib;
		m_cliente=cliente;
	
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if(mUsePgDialog)
		m_dlg=EProgressDialog.e_CreateProgressDialog(mctx,false,"Lançando atribuições","Aguarde por favor!");
	}
	
	@Override
	protected RetDiversos doInBackground(Void... arg0) {
		RetDiversos ret= new RetDiversos();
		// The context is cast to Activity here, so the constructor must be given an Activity or
		// this throws on the background thread.
		ret= new ServiceConnect((Activity) mctx, mctx,MainMod.WS_Service_ServerAddress)
				.WeFatLine_FaturaCli1_LancaAtrib(m_tipo, m_numero, m_data, m_cliente, m_listaatrib);
		return ret;
	}
	
	@Override
	protected void onPostExecute(RetDiversos ret) {
		super.onPostExecute(ret);
		if(mUsePgDialog)
		if(m_dlg!=null)m_dlg.e_dismiss();
		if(ret.boolResult){ // correu tudo bem. Sair desta
			// On success the listener is called at once. On failure it is called when the
			// alert below is clicked, or at once if there is no message to show.
			if(mOnLancouListener!=null)mOnLancouListener.onLancou(true);
			return;
		}
		
		EAlert alert= new EAlert(mctx);
		alert.setOnClicouListener(new EAlert.onClicouListener() {
			
			@Override
			public void Clicou(Context ctx,int Which, String Str, String Extra1,
					String Extra2, Object Obj) {
				if(mOnLancouListener!=null)mOnLancouListener.onLancou(false);
			}
		});

		// The first four characters of strResult are skipped. With four or fewer, no alert is
		// shown and the listener is told of the failure directly.
		if(ret.strResult.length()>4)
		alert.e_ShowInfoAlert("Atenção", ret.strResult.substring(4), "Ok",null);		
		else if(mOnLancouListener!=null)mOnLancouListener.onLancou(false);
	}
	
	public interface onLancou {
		void onLancou(boolean success);
	}

}
