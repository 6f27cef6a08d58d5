/*
 * Loads one user's code and login from the remote service in the background. LoadDB starts a task
 * that queries by code and parses the reply. On completion, the task passes the first matching
 * record, or null, to whatever listener is registered then.
 */
package pt.elsif.wefatline;

import android.content.Context;

import java.util.List;

public class TBL_Utilizadores {
	public String Codigo = "";
	public String Login = "";

	private onLoadedListener onLoaded = null;
	/**
	 * Lets the inner task reach the outer object's listener field.
	 */
	private TBL_Utilizadores thisInstance = this;

	public interface onLoadedListener {
		public void onLoaded(TBL_Utilizadores utilizador);
	}
	public void setOnLoadedListener(onLoadedListener listener) {
		onLoaded = listener;
	}

	public void LoadDB(Context ctx, String pCodigo) {
		LoadDBTask task = new LoadDBTask(ctx, pCodigo);
		task.execute();
	}

	private class LoadDBTask extends EAsyncTask<String, Void, TBL_Utilizadores>{
		private Context m_ctx = null;
		private String m_codigo = "";

		public LoadDBTask(Context ctx, String pCodigo){
			m_ctx = ctx;
			m_codigo = pCodigo;
		}

		@Override
		protected TBL_Utilizadores doInBackground(String... params) {
        	// The connection is built from static MainMod fields, so they must be set before
        	// LoadDB runs.
        	ServiceConnect ws = new ServiceConnect(MainMod.Last_OpenedActivity, m_ctx, MainMod.WS_Service_ServerAddress);
        	// escape quotes so the code cannot break out of the SQL literal
        	String codigo = String.valueOf(m_codigo).replace("'", "''");
        	RetDiversos ret = ws.Get_Server_Data_XML("TBL_Utilizador", "Select Codigo, Login from Utilizador Where Codigo='" + codigo + "'");
        	if (ret.boolResult){
        	   	List<TBL_Utilizadores> utilizadores = ServiceConnect.parseSoapXml(ret.retMsg, "TBL_Utilizador", TBL_Utilizadores.class);
        	   	// Only the first parsed row is returned, and an empty list falls through to null.
        	   	if(utilizadores.size()>0) return utilizadores.get(0);
        	}
			return null;
		}

		@Override
		protected void onPostExecute(TBL_Utilizadores result) {
			super.onPostExecute(result);
			// The listener is read only at completion, so one set after LoadDB still receives the
			// result; if none is set, the result is dropped.
			if(thisInstance.onLoaded != null){
				thisInstance.onLoaded.onLoaded(result);
			}
		}

	}

}
