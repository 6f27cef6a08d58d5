/*
 * Fetches one TabCAE row by code from the remote service on a background task and delivers the
 * parsed record, or null, to the listener set beforehand. The two constructors also let callers
 * build an entry in memory from a code, description and CAEPrinc value without any load.
 */
package pt.elsif.wefatline;

import android.content.Context;

import java.util.List;

public class TBL_TabCAE
{
	
	public interface onLoadedListener
	{
		void onLoaded(TBL_TabCAE info);
	}
	
	private onLoadedListener onLoaded = null;

	public void setOnLoadedListener(onLoadedListener onLoaded)
	{
		this.onLoaded = onLoaded;
	}
	
	private class LoadDBTask extends EAsyncTask<String, Void, TBL_TabCAE>
	{
		private Context m_ctx;
		private String m_codigo;
		
		public LoadDBTask(Context ctx, String codigo)
		{
			m_ctx = ctx;
			m_codigo = codigo;
		}

		@Override
		protected TBL_TabCAE doInBackground(String... params)
		{
			// quotes are doubled so the code cannot close the SQL literal
			RetDiversos RetMsg = new ServiceConnect(MainMod.Last_OpenedActivity, m_ctx, MainMod.WS_Service_ServerAddress)
		    .Get_Server_Data_XML("TBL_TabCAE", "Select NumRegisto, Codigo, Descricao, CAEPrinc from TabCAE Where Codigo='" + (m_codigo == null ? null : m_codigo.replace("'", "''")) + "'");
			
			// A failed call or no matching row gives null to the listener.
			if (RetMsg.boolResult)
			{
				List<TBL_TabCAE> Msg = ServiceConnect.parseSoapXml(RetMsg.retMsg, "TBL_TabCAE", TBL_TabCAE.class);
				if (Msg.size() > 0) {
					return Msg.get(0);
				}
			}	
			
			return null;
		}

		@Override
		protected void onPostExecute(TBL_TabCAE result)
		{
			super.onPostExecute(result);
			
			if (thisInstance.onLoaded != null)
				thisInstance.onLoaded.onLoaded(result);
		}
	}
	
	public void LoadDB(Context ctx, String f_codigo)
	{
		LoadDBTask task = new LoadDBTask(ctx, f_codigo);
		task.execute();
	}
	
	private TBL_TabCAE thisInstance = this;
	
	int NumRegisto = 0;
	String Codigo = "";
	String Descricao = "";
	int CAEPrinc = 0;

	/**
	 * NumRegisto is not set here and stays 0.
	 */
	public TBL_TabCAE(String f_codigo, String f_descricao, int f_caeprinc)
	{
		Codigo = f_codigo;
		Descricao = f_descricao;
		CAEPrinc = f_caeprinc;
	}
	
	/**
	 * Declaring the three-argument constructor removes Java's implicit no-argument one, so this
	 * empty constructor keeps new TBL_TabCAE() available with the field defaults.
	 */
	public TBL_TabCAE()
	{
		
	}
}
