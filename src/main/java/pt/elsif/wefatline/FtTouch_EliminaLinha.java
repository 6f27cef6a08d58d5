/*
 * Deletes a line from the open document through the web service in the background. The call sends
 * the line's Identifica together with a static flag that says whether to skip warnings, and on
 * success parses the new totals. onPostExecute then either shows an error, reports to the
 * listener, or, for a warning marked "exi_", asks for confirmation and starts a new task with the
 * flag set so the service skips the warning.
 */
package pt.elsif.wefatline;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

import java.util.List;

public class FtTouch_EliminaLinha extends EAsyncTask<Void, Void, RetDiversos> {
	private FtTouch_DocLinha mLinhaDel;
	private onEliminaLinhaResultListener mListener;
	private ProgressBar mPgLoading;
	private Context mctx;
	private List<Totalizadores> totalizadores;
	/**
	 * Static and therefore shared by every instance. It is set true only by the confirmation
	 * button, read by the next task's doInBackground, and reset to false after that call or on an
	 * exception, so only one retry skips warnings.
	 */
	private static boolean mIgnoraAvisos = false;
	private TBL_TabTipoMov mTipoMov;
	private TBL_Clientes mCliente;
	
	public FtTouch_EliminaLinha(Context ctx, TBL_TabTipoMov tipomov, TBL_Clientes cliente, FtTouch_DocLinha linha, ProgressBar pg) {
		this.mLinhaDel = linha;
		this.mctx = ctx;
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
		ServiceConnect sc = new ServiceConnect((Activity) mctx, mctx, MainMod.WS_Service_ServerAddress);
		
		try {
			result = sc.WeFatLine_FtTouch_EliminaLinha(mLinhaDel.Identifica, mIgnoraAvisos);
			mIgnoraAvisos = false;
			
			if (!result.boolResult)
				return result;
			
			// Parsed only on success; after a failure totalizadores stays null, and the listener
			// receives null.
			totalizadores = ServiceConnect.parseSoapXml(result.retMsg, "Totalizadores", Totalizadores.class);
		} catch (Exception ex) {
			mIgnoraAvisos = false;
			result.boolResult = false;
			result.retMsg = ex.getMessage();
			// Falls back to toString when getMessage is null, so strResult is never null on this
			// path and the startsWith checks in onPostExecute can run.
			result.strResult = ex.getMessage() != null ? ex.getMessage() : ex.toString();
		}
		return result;
	}

	@Override
	protected void onPostExecute(RetDiversos ret) {
		super.onPostExecute(ret);
		
		// doInBackground has already reset the shared flag, so this branch handles an ordinary
		// failure. The else-if below covers a failure seen after another confirmation has set the
		// flag again, and shows the message without asking.
		if (!ret.boolResult && !mIgnoraAvisos) {
			// Drops a leading "exp_" first, so "exp_exi_msg" becomes "exi_msg" and is then treated
			// as a warning that can be confirmed.
			if (ret.strResult.startsWith("exp_")) {
				ret.strResult = ret.strResult.substring(4);
			}
			
			// An "exi_" message is a warning the user may override; its text after the
			// four-character prefix is shown with a Yes/No question.
			if (ret.strResult.startsWith("exi_")) {
			
				EAlert alert = new EAlert(mctx);
				alert.setOnClicouListener(new EAlert.onClicouListener() {
					
					@Override
					public void Clicou(Context arg0, int stButtonClicked, String arg2, String arg3, String arg4, Object arg5) {					
						mPgLoading.setVisibility(View.GONE);
						
						switch (stButtonClicked) {
						case 1:
							// Confirming starts a new task with the same line, listener and
							// progress bar; the static flag set here makes that task's call skip
							// warnings.
							mIgnoraAvisos = true;
							
							mPgLoading.setVisibility(View.VISIBLE);
							
							FtTouch_EliminaLinha el = new FtTouch_EliminaLinha(mctx, mTipoMov, mCliente, mLinhaDel, mPgLoading);
							el.setEliminaLinhaResultListener(mListener);
							el.execute();
							break;

						default:
							// Any other button reports the failed result to the listener.
							mListener.onEliminaLinha(ret, mLinhaDel, totalizadores);
							break;
						}						
					}
				});
				

				alert.e_ShowMultiButtonAlert("Atenção", ret.strResult.substring(4) + "\nConfirma a eliminação?", null, "Sim", "Não");
			} else {
				mPgLoading.setVisibility(View.GONE);
				new EAlert(mctx).e_ShowInfoAlert("Atenção", ret.strResult, "Ok", null);
			}
			
			// Returns before the shared listener call at the end. In the warning case the listener
			// is reached only through the alert's buttons, and after a plain error alert in this
			// branch it is not called at all.
			return;

		} else if (!ret.boolResult) {
			if (ret.strResult.startsWith("exp_")) {
				ret.strResult = ret.strResult.substring(4);
			}
			mPgLoading.setVisibility(View.GONE);
			new EAlert(mctx).e_ShowInfoAlert("Atenção", ret.strResult, "Ok", null);
		}
		
		// Reached on success or after the else-if error alert; totalizadores is null when the
		// deletion failed.
		if (mListener != null)
			mListener.onEliminaLinha(ret, mLinhaDel, totalizadores);
		
		mPgLoading.setVisibility(View.GONE);
	}
	
	public interface onEliminaLinhaResultListener {
		void onEliminaLinha(RetDiversos ret, FtTouch_DocLinha linha, List<Totalizadores> totalizadores);
	}
	
	public void setEliminaLinhaResultListener(onEliminaLinhaResultListener listener) {
		this.mListener = listener;
	}

}
