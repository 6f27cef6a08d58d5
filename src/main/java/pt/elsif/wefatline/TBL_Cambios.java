/*
 * Holds one Cambios row and loads one by code in the background. LoadDB starts a task that queries
 * the Cambios table through ServiceConnect and parses the XML reply into TBL_Cambios objects. It
 * passes the first of them to the listener, or null when the call fails or finds no row. The
 * loaded row is a new instance, and this one is left unchanged.
 */
package pt.elsif.wefatline;

import android.content.Context;

import java.io.Serializable;
import java.util.List;

public class TBL_Cambios implements Serializable
{
	private static final long serialVersionUID = -840053624707014773L;
	private onLoadedListener onLoaded = null;

	int NumRegisto=0;
	String Codigo = "";
	String Abreviatura = "";

	private TBL_Cambios thisinstance = this;
	
	public void setOnLoadedListener(onLoadedListener listener)
	{
		onLoaded = listener;
	}
	
	public void LoadDB(Context m_ctx, String codigo)
	{
    	LoadDBTask load_t = new LoadDBTask(m_ctx, codigo);
    	load_t.execute();
	}
	
	private class LoadDBTask extends EAsyncTask<String, Void, TBL_Cambios>
	{
		private Context m_ctx;
		private String m_codigo;
		public LoadDBTask(Context ctx, String codigo)
		{
			m_ctx = ctx;
			m_codigo = codigo;
		}

		@Override
		protected TBL_Cambios doInBackground(String... params)
		{
			TBL_Cambios ret_val = null;
			RetDiversos rdx = null;
			
			ServiceConnect srv = new ServiceConnect(MainMod.Last_OpenedActivity, m_ctx, MainMod.WS_Service_ServerAddress);

			// plicas duplicadas para o literal SQL
			String codigo = (m_codigo == null) ? "null" : m_codigo.replace("'", "''");
   		    // Apostrophes were doubled just above, so A'B is sent as A''B. A null code becomes the
   		    // quoted text null, which matches only a Codigo equal to that text.
   		    String sql_stmt = "Select NumRegisto,Codigo,Abreviatura from Cambios Where Codigo='" + codigo + "'";
			rdx = srv.Get_Server_Data_XML("TBL_Cambios", sql_stmt);
			if (rdx.boolResult)
			{
				List<TBL_Cambios> l = ServiceConnect.parseSoapXml(rdx.retMsg, "TBL_Cambios", TBL_Cambios.class);
				if (l.size() > 0)
					ret_val = l.get(0); // o primeiro (obviamente)
			}

			return ret_val;
		}

		@Override
		protected void onPostExecute(TBL_Cambios result)
		{
			super.onPostExecute(result);
			// result may be null, which callers must handle.
			if (onLoaded!=null)
				onLoaded.onLoaded(result);
		}
	}
 	
    public interface onLoadedListener
    {
        void onLoaded(TBL_Cambios value);
    }
}
