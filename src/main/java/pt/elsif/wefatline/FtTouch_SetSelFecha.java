/*
 * Sends the line's NumRegisto and its SelecFecha flag to the service in the background, together
 * with the movement type and client codes. The response is parsed into the document lines and
 * totals, and these are passed to the listener with the result.
 */
package pt.elsif.wefatline;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import java.util.List;

public class FtTouch_SetSelFecha extends EAsyncTask<Void, Void, RetDiversos> {
	private onSelFechaResultListener mListener;
	private FtTouch_DocLinha mLinha;
	private ProgressBar mPgLoading; 
	private Context mctx;
	private TBL_TabTipoMov mTipoMov;
	private TBL_Clientes mCliente;
	
	/**
	 * Filled in doInBackground and read in onPostExecute; null if an exception occurs before they
	 * are assigned.
	 */
	List<FtTouch_DocLinha> linhas;
	List<Totalizadores> totalizadores;
	
	public FtTouch_SetSelFecha(Context ctx, TBL_TabTipoMov tipomov, TBL_Clientes cliente, FtTouch_DocLinha linha, ProgressBar pg) {
		this.mctx = ctx;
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
			
			// Sends the SelecFecha value the line holds when doInBackground runs, so the caller
			// sets the new value on the line before executing the task.
			result = sc.WeFatLine_FtTouch_SelFecha(mTipoMov.Codigo, mCliente.Codigo, mLinha.NumRegisto, Funcoes.int_BoolToInt(mLinha.SelecFecha));
		
			// Parsed whether or not the service reported success.
			linhas = ServiceConnect.parseSoapXml(result.retMsg, "DocAberto", FtTouch_DocLinha.class);
			totalizadores = ServiceConnect.parseSoapXml(result.retMsg, "Totalizadores", Totalizadores.class);
			
		} catch (Exception e) {
			Log.e("SelFecha", e.getMessage(), e);			
			result.boolResult = false;
			// The service's own result object, if one was returned, is marked as failed here;
			// strResult is not set on this path.
			result.retMsg = e.getMessage();
		}
		
		return result;
	}
	
	@Override
	protected void onPostExecute(RetDiversos result) {
		super.onPostExecute(result);

		// The listener receives every outcome, including null lists after an exception.
		if (mListener != null)
			mListener.OnSelFecha(result, linhas, totalizadores);
		
		// Hides the bar only on success; after a failure it stays visible.
		if (result.boolResult) {
			mPgLoading.setVisibility(View.GONE);
			return;
		}		
	}
	
	public interface onSelFechaResultListener {
		void OnSelFecha(RetDiversos result, List<FtTouch_DocLinha> linhas, List<Totalizadores> totalizadores);
	}
	
	public void setOnSelFechaResultListener(onSelFechaResultListener listener) {
		this.mListener = listener;
	}
}
