/*
 * Fetches one PagaComo row by code from the remote service on a background task and passes the
 * parsed record to a registered listener. Set the listener, then call LoadDB; the task parses the
 * reply into a new TBL_PagaComo, so the calling instance's own fields stay unchanged.
 */
package pt.elsif.wefatline;

import android.content.Context;

import java.io.Serializable;
import java.util.List;

public class TBL_PagaComo implements Serializable
{
	private static final long serialVersionUID = 8169121883811065649L;

	public interface onLoadedListener
	{
		void onLoaded(TBL_PagaComo info);
	}
	
	private onLoadedListener onLoaded = null;

	public void setOnLoadedListener(onLoadedListener onLoaded)
	{
		this.onLoaded = onLoaded;
	}
	
	private class LoadDBTask extends EAsyncTask<String, Void, TBL_PagaComo>
	{
		private Context m_ctx;
		private String m_codigo;
		
		public LoadDBTask(Context ctx, String codigo)
		{
			m_ctx = ctx;
			m_codigo = codigo;
		}

		@Override
		protected TBL_PagaComo doInBackground(String... params)
		{
			// quotes are doubled so the code cannot close the SQL literal
			RetDiversos RetMsg = new ServiceConnect(MainMod.Last_OpenedActivity, m_ctx, MainMod.WS_Service_ServerAddress)
		    .Get_Server_Data_XML("TBL_PagaComo", "Select NumRegisto, Codigo, Descricao, Reembolso from PagaComo With (NoLock) Where Codigo='" + (m_codigo == null ? null : m_codigo.replace("'", "''")) + "'");
			
			// Null results when the service call fails or no row matches; for a code A'B the query
			// reads Codigo='A''B'.
			if (RetMsg.boolResult)
			{
				List<TBL_PagaComo> Msg = ServiceConnect.parseSoapXml(RetMsg.retMsg, "TBL_PagaComo", TBL_PagaComo.class);
				if (Msg.size() > 0) {
					return Msg.get(0);
				}
			}	
			
			return null;
		}

		@Override
		protected void onPostExecute(TBL_PagaComo result)
		{
			super.onPostExecute(result);
			
			// The listener is read only when the task finishes, so a listener set after LoadDB but
			// before completion still fires.
			if (thisInstance.onLoaded != null)
				thisInstance.onLoaded.onLoaded(result);
		}
	}
	
	public void LoadDB(Context ctx, String f_codigo)
	{
		LoadDBTask task = new LoadDBTask(ctx, f_codigo);
		task.execute();
	}
	
	private TBL_PagaComo thisInstance = this;
	
	int NumRegisto = 0; 
	String Codigo = ""; 
	String Descricao = "";
	int Reembolso = 0;
}
