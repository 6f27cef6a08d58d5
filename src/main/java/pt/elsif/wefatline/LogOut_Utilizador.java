/*
 * Logs the user out in the background by deleting the server lock stored under
 * MainMod.LOCK_KEY_USER_LOGIN. Then, on the UI thread, it clears MainMod.config_UtilConfGeral and
 * notifies the listener.
 */
package pt.elsif.wefatline;

import android.app.Activity;
import android.content.Context;

public class LogOut_Utilizador extends EAsyncTask<Void, String, RetDiversos> {
	private onFechou mOnFechouListener;

	public void setOnFechouListener(onFechou listener) {
		this.mOnFechouListener = listener;
	}
	Context m_ctx;
	

	public LogOut_Utilizador(Context ctx) {
		m_ctx=ctx;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

	}

	@Override
	protected RetDiversos doInBackground(Void... arg0) {
		RetDiversos ret= new RetDiversos();
		// The cast requires the constructor's Context to be an Activity.
		ret= new ServiceConnect((Activity) m_ctx, m_ctx,
				MainMod.WS_Service_ServerAddress).
				Lock_Delete(MainMod.LOCK_KEY_USER_LOGIN);
		return ret;
	}

	/**
	 * Runs whatever ret reports, so the config is cleared and the listener is called even if the
	 * lock deletion failed.
	 */
	@Override
	protected void onPostExecute(RetDiversos ret) {
		super.onPostExecute(ret);
		// apagar a config liberta de memoria
		MainMod.config_UtilConfGeral=null;
		if(mOnFechouListener!=null)mOnFechouListener.onFechou();

	}

	public interface onFechou {
		void onFechou();
	}

}
