/*
 * Background task that asks the web service for document assignments, given a database name, type,
 * assignment flag and client. It shows a progress dialog during the call, dismisses it afterwards
 * and shows the server's message on failure. It then calls the optional listener.
 */
package pt.elsif.wefatline;

import android.app.Activity;
import android.content.Context;

public class GetDocumentosAtribuicoes extends EAsyncTask<Void, Void, RetDiversos>
{
	Context mctx;
	EProgressDialog m_pgDialog;
	String mdbname;
	String m_tipo, m_afectacli, m_cliente;

	public GetDocumentosAtribuicoes(Context ctx, String localDatabase, String tipo, String afectaCli, String cliente)
	{
		mctx = ctx;
		mdbname = localDatabase;
		m_tipo = tipo;
		m_afectacli = afectaCli;
		m_cliente = cliente;
	}

	/**
	 * onTerminou runs after every run, whether it succeeded or failed, once the dialog is gone.
	 */
	public interface onTerminouAtribListener { void onTerminou(); }
	private onTerminouAtribListener mOnTerminouAtribListener = null;
	public void setOnTerminouAtribListener(onTerminouAtribListener onTerminouAtribListener) { mOnTerminouAtribListener = onTerminouAtribListener; }

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		m_pgDialog = EProgressDialog.e_CreateProgressDialog(mctx, false, "Atribuição de Documentos", "Aguarde por favor...");
	}

	@Override
	protected RetDiversos doInBackground(Void... params)
	{
		// mctx is cast to Activity, so this task must be created with an Activity context.
		ServiceConnect connWeFatLine = new ServiceConnect((Activity)mctx, mctx, MainMod.WS_Service_ServerAddress);
		RetDiversos getDoc = connWeFatLine.GetDocumentos_Atribuicoes(mdbname, m_tipo, m_afectacli, m_cliente, "");
		if(getDoc.boolResult) return getDoc;
		// On failure, the server's result, including its text, is carried over to
		// onPostExecute.
		return getDoc;
	}

	@Override
	protected void onPostExecute(RetDiversos result)
	{
		super.onPostExecute(result);
		if(m_pgDialog != null) m_pgDialog.e_dismiss();
		if(!result.boolResult)
		{
			EAlert mEAlert = new EAlert(mctx);
			// The first four characters of strResult are skipped, e.g. "abcdSem dados" shows "Sem
			// dados.". A text of four characters or fewer shows no alert.
			if(result.strResult.length() > 4) { mEAlert.e_ShowInfoAlert("Atenção", result.strResult.substring(4) + ".", "Ok", null); }
		}
		if(mOnTerminouAtribListener != null) mOnTerminouAtribListener.onTerminou();
	}
}
