/*
 * Changes the quantity of an existing line in the background, identified by the movement type
 * code, the client code and the line's Identifica, by the given increment. The response is parsed
 * into the full list of document lines and the totals, and these are passed to the listener
 * together with the result.
 */
package pt.elsif.wefatline;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import java.util.List;

public class FtTouch_IncrementaQuant extends EAsyncTask<Void, Void, RetDiversos> {
	private onIncrementaQuantResultListener mListener;
	private FtTouch_DocLinha mLinha;
	private ProgressBar mPgLoading; 
	private Context mctx;
	private TBL_TabTipoMov mTipoMov;
	private TBL_Clientes mCliente;
	private int mQuantInc;
	
	/**
	 * Package-private and filled in doInBackground, then read in onPostExecute; they stay null if
	 * an exception occurs before they are assigned.
	 */
	List<FtTouch_DocLinha> linhas;
	List<Totalizadores> totalizadores;
	
	public FtTouch_IncrementaQuant(Context ctx, TBL_TabTipoMov tipomov, TBL_Clientes cliente, int quantinc, FtTouch_DocLinha linha, ProgressBar pg) {
		this.mctx = ctx;
		this.mQuantInc = quantinc;
		this.mLinha = linha;
		this.mPgLoading = pg;
		this.mTipoMov = tipomov;
		this.mCliente = cliente;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		mPgLoading.setVisibility(View.VISIBLE);
	}

	@Override
	protected RetDiversos doInBackground(Void... params) {
		RetDiversos result = new RetDiversos();
		
		try {
			ServiceConnect sc = new ServiceConnect((Activity) mctx, mctx, MainMod.WS_Service_ServerAddress);
			
			result = sc.WeFatLine_FtTouch_IncrementaQuant(mTipoMov.Codigo, mCliente.Codigo, mLinha.Identifica, mQuantInc);
		
			// Parsed whether or not the service reported success.
			linhas = ServiceConnect.parseSoapXml(result.retMsg, "DocAberto", FtTouch_DocLinha.class);
			totalizadores = ServiceConnect.parseSoapXml(result.retMsg, "Totalizadores", Totalizadores.class);
			
		} catch (Exception e) {
			Log.e("IncrementaQuant", e.getMessage(), e);			
			// When the service call itself returned, the flags of that returned object are
			// overwritten here; otherwise the new empty RetDiversos is used. retMsg may be null,
			// and strResult is not set on this path.
			result.boolResult = false;
			result.retMsg = e.getMessage();
		}
		
		return result;
	}
	
	@Override
	protected void onPostExecute(RetDiversos result) {
		super.onPostExecute(result);

		// The listener is called before the progress bar is handled, whatever the outcome.
		if (mListener != null)
			mListener.OnIncrementaQuant(result, linhas, totalizadores);
		
		// The bar is hidden only on success; after a failure this task leaves it visible.
		if (result.boolResult) {
			mPgLoading.setVisibility(View.GONE);
			return;
		}		
	}
	
	public interface onIncrementaQuantResultListener {
		void OnIncrementaQuant(RetDiversos result, List<FtTouch_DocLinha> linhas, List<Totalizadores> totalizadores);
	}
	
	public void setOnIncrementaQuantResultListener(onIncrementaQuantResultListener listener) {
		this.mListener = listener;
	}
	

}
