/*
 * Loads product records either from the remote service by code or from a local Produtos table,
 * with one field set serving both paths. LoadDB runs LoadDataProduto_Sync on a background task and
 * passes its result, possibly null, to the listener set through setOnLoadedListener.
 * LoadDataProduto_Sync can also be called directly and blocks until the service replies.
 * LoadLocalDBRecord fills this instance itself rather than returning a new one.
 */
package pt.elsif.wefatline;

import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;
import java.util.List;

public class TBL_Produtos implements Serializable
{
	public interface onLoadedListener
	{
		void onLoaded(TBL_Produtos info);
	}
	
	private onLoadedListener onLoaded = null;

	public void setOnLoadedListener(onLoadedListener onLoaded)
	{
		this.onLoaded = onLoaded;
	}

	private class LoadDBTask extends EAsyncTask<String, Void, TBL_Produtos>
	{
		private Context m_ctx;
		private String m_codigo;
		
		public LoadDBTask(Context ctx, String codigo)
		{
			m_ctx = ctx;
			m_codigo = codigo;
		}

		@Override
		protected TBL_Produtos doInBackground(String... params)
		{
			// Reusing the static loader keeps the asynchronous and direct paths on one query.
			return LoadDataProduto_Sync(m_ctx, m_codigo);
		}

		@Override
		protected void onPostExecute(TBL_Produtos result)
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
	
	public void LoadLocalDBRecord(Context ctx, String f_alias)
	{
		DB_Transf db_transf = new DB_Transf(ctx, f_alias);
		db_transf.open();
		
		Cursor c = db_transf.rawQuery_COLLATE("Select * from Produtos ", null);
				
		if(c != null) {
			// Only the first row is used; with no rows the fields keep their defaults.
			if (c.moveToFirst()) {
				Funcoes.void_LoadCursor2Class_UpperLower(this, c);
			}
			// The cursor is closed before the database connection it came from.
			c.close();
		}

		db_transf.close();
	}
	
	public static TBL_Produtos LoadDataProduto_Sync(Context ctx, String f_codigo)
	{
		// quotes are doubled so the code cannot close the SQL literal
		RetDiversos RetMsg = new ServiceConnect(MainMod.Last_OpenedActivity, ctx, MainMod.WS_Service_ServerAddress)
		.Get_Server_Data_XML("TBL_Produtos", "Select NumRegisto, Codigo,Descricao,Servico,Portes,Cubicagem,UnidadeVenda,PrecoVenda1,PrecoVenda2,PrecoVenda3,PrecoVenda4,PrecoVenda5,PrecoVenda6,PrecoVenda7,Referencia,OutUnidades,Lote, FormulaLote,PrecoVendaArm, PrecoVendaArmPVP,PrecoVendaArmPVPMax, FitoFarmaceutico, SAFT_SerialNumber from Produtos Where Codigo='" + (f_codigo == null ? null : f_codigo.replace("'", "''")) + "'");
		    		
		// Returns null on a failed call or when no product has that code; a code such as X'1 is
		// queried as Codigo='X''1'.
		if (RetMsg.boolResult)
		{
			List<TBL_Produtos> Msg = ServiceConnect.parseSoapXml(RetMsg.retMsg, "TBL_Produtos", TBL_Produtos.class);
			if (Msg.size() > 0) {
				return Msg.get(0);
			}
		}
		
		return null;
	}
	
	private TBL_Produtos thisInstance = this;
	
	int NumRegisto = 0;
	String Codigo = ""; 
	String Descricao = ""; 
	String Servico = ""; 
	String Portes = ""; 
	String Cubicagem = ""; 
	String UnidadeVenda = ""; 
	double PrecoVenda1 = 0; 
	double PrecoVenda2 = 0; 
	double PrecoVenda3 = 0; 
	double PrecoVenda4 = 0; 
	String Referencia = ""; 
	String OutUnidades = ""; 
	int Lote = 0; 
	int FormulaLote = 0; 
	/**
	 * The remote query does not select QtyConverteEtiquetas, SAFT_SerialNumberT or Diversos.
	 */
	double QtyConverteEtiquetas = 0; 
	double PrecoVenda5 = 0; 
	double PrecoVenda6 = 0; 
	double PrecoVenda7 = 0; 
	double PrecoVendaArm = 0; 
	double PrecoVendaArmPVP = 0; 
	double PrecoVendaArmPVPMax = 0; 
	int FitoFarmaceutico = 0; 
	String SAFT_SerialNumber = ""; 
	String SAFT_SerialNumberT = ""; 
	int Diversos = 0; 
}
