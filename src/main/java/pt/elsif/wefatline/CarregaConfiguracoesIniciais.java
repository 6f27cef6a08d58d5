/*
 * Loads the user's configuration and general parameters from the server and stores them in MainMod
 * globals for the rest of the app. The static IsExecuting flag is set in onPreExecute and cleared
 * after the listener runs, so other code can tell whether a load is in progress. One service call
 * returns six named result sets, and each set is parsed by name from the same XML. The globals are
 * written on the background thread, before onPostExecute hands the result to the listener.
 */
package pt.elsif.wefatline;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class CarregaConfiguracoesIniciais extends EAsyncTask<Void, Void, RetDiversos> {
	private Context mctx;
	private String m_utilizador;

	private onDoneListener onDone = null;

	public interface onDoneListener{
		public abstract void onDone(RetDiversos ret);
	}

	// Construtor
	public CarregaConfiguracoesIniciais(Context ctx, String utilizador){
		mctx = ctx;
		m_utilizador = utilizador;
		// A new instance clears the shared flag, even if an earlier task is still running.
		CarregaConfiguracoesIniciais.IsExecuting = false;
	}

	public void setOnDoneListener(onDoneListener listener) {
		onDone = listener;
	}

	//region AsyncTask

	public static boolean IsExecuting;

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		CarregaConfiguracoesIniciais.IsExecuting = true;
	}

	@Override
	protected RetDiversos doInBackground(Void... params){
		// Escapa as plicas para o valor não quebrar as queries
		String utilizador = m_utilizador == null ? null : m_utilizador.replace("'", "''");

		ServiceConnect wcf = new ServiceConnect((Activity)(mctx), mctx, MainMod.WS_Service_ServerAddress);
		// All six queries go in one request, and each name is the key that parseSoapXml uses below
		// to pick its rows.
		RetDiversos ret = wcf.Get_Server_Data_XML(
				"UtilConfGeral", "Select Top 1 * from UtilConfGeral With (NoLock) where utilizador = '" + utilizador + "'",
				"ParamGeral", "Select  Top 1 * from ParamGeral With (NoLock) ",
				"ParamGeral_LimRetFonte", "Select  * from ParamGeral_LimRetFonte With (NoLock) ",
				"ParamGeral_OutrosDados", "Select  Top 1 * from ParamGeral_OutrosDados With (NoLock)",
				"Acessos", "Select  * from Acessos With (NoLock) Where utilizador = '" + utilizador + "' and Chave LIKE 'WeFatLine%' ORDER BY Chave",
				"ConfigWeFatLine", "Select * from ConfigWeFatLine With (NoLock) Where utilizador = '" + utilizador + "'"
		);
		if (ret.boolResult){
			// parseSoapXml results are used with size() directly, so each call is expected to
			// return a list, possibly an empty one.
			List<TBL_UtilConfGeral> utilconfgeral = ServiceConnect.parseSoapXml(ret.retMsg, "UtilConfGeral", TBL_UtilConfGeral.class);
			List<TBL_ParamGeral> paramgeral = ServiceConnect.parseSoapXml(ret.retMsg, "ParamGeral", TBL_ParamGeral.class);
			List<TBL_ParamGeral_LimRetFonte> paramgeralretfonte = ServiceConnect.parseSoapXml(ret.retMsg, "ParamGeral_LimRetFonte", TBL_ParamGeral_LimRetFonte.class);
			List<TBL_ParamGeral_OutrosDados> paramgeraloutros = ServiceConnect.parseSoapXml(ret.retMsg, "ParamGeral_OutrosDados", TBL_ParamGeral_OutrosDados.class);
			List<TBL_Acessos> _tbl_acessos = ServiceConnect.parseSoapXml(ret.retMsg, "Acessos", TBL_Acessos.class);
			// A missing user-configuration or parameter row is a failed load; the callers show it
			// and go to company selection.
			if (utilconfgeral.size() == 0 || paramgeral.size() == 0) {
				ret.boolResult = false;
				ret.strResult = utilconfgeral.size() == 0
						? "Configuração do utilizador " + m_utilizador + " não encontrada"
						: "Parâmetros gerais não encontrados";
				// Returns before any global is assigned, so the previous configuration values stay
				// in place.
				return ret;
			}
			MainMod.config_UtilConfGeral = utilconfgeral.get(0);
			MainMod.config_ParamGeral = paramgeral.get(0);
			// An empty object stands in when there is no row, so readers of this global get a
			// non-null value.
			MainMod.config_ParamGeral_OutrosDados = paramgeraloutros.size() > 0 ? paramgeraloutros.get(0) : new TBL_ParamGeral_OutrosDados();
			// Unlike the other lists, this one is stored without an empty check.
			MainMod.config_WeFatLine = ServiceConnect.parseSoapXml(ret.retMsg, "ConfigWeFatLine", TBL_ConfigWeFatLine.class);
			if (paramgeralretfonte.size() > 0){
				MainMod.config_ParamGeral_LimRetFonte = paramgeralretfonte;
			}else{
				MainMod.config_ParamGeral_LimRetFonte = new ArrayList<>();
			}
			if (_tbl_acessos.size() > 0){
				MainMod.config_Acessos = _tbl_acessos;
			}else{
				MainMod.config_Acessos = new ArrayList<>();
			}
		}

		return ret;
	}

	@Override
	protected void onPostExecute(RetDiversos ret) {
		super.onPostExecute(ret);

		if (onDone != null){
			onDone.onDone(ret);
		}
		// Cleared only after the listener returns, so the flag is still true while the listener
		// runs.
		CarregaConfiguracoesIniciais.IsExecuting = false;
	}

	//endregion

}
