/*
 * Runs one remote fuel-value calculation off the UI thread and reports four totals to a listener.
 * doInBackground forwards the constructor values to the service, and onPostExecute splits the
 * reply into numbers before calling the listener. The listener must be set before the task
 * finishes, because it is read only in onPostExecute.
 */
package pt.elsif.wefatline;

import android.app.Activity;
import android.content.Context;

public class CalculaCombustiveis extends EAsyncTask<Void, Void, RetDiversos> {
	Context mctx;
	String mcliente;
	String mproduto;
	String mtabiva;
	double mpreco;
	double mvalorcombustiveis;
	String mpromocaodescontovalor;

	private onCalculouListener onCalculou = null;

	public interface onCalculouListener{
		/**
		 * Receives the success flag and four totals, in the same order as the reply fields.
		 */
		public abstract void onCalculou(boolean result, double valortotaliva, double totaligv, double totalgb, double totalgbarra);
	}

	// Construtor
	public CalculaCombustiveis(Context ctx, String cliente, String produto, String tabiva, double preco, double valorcombustiveis, String promocaodescontovalor){
		mctx = ctx;
		mcliente = cliente;
		mproduto = produto;
		mtabiva = tabiva;
		mpreco = preco;
		mvalorcombustiveis = valorcombustiveis;
		mpromocaodescontovalor = promocaodescontovalor;
	}

	public void setOnCalculouListener(onCalculouListener listener) {
		onCalculou = listener;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected RetDiversos doInBackground(Void... params) {
		// The context is cast to Activity, so the task must be built with an Activity.
		ServiceConnect wcf = new ServiceConnect((Activity)(mctx), mctx, MainMod.WS_Service_ServerAddress);
		return wcf.WeFatLine_FaturaCli1_Calcula_Valor_Combustiveis(mcliente, mproduto, mtabiva, mpreco, mvalorcombustiveis, mpromocaodescontovalor);
	}

	@Override
	protected void onPostExecute(RetDiversos result) {
		super.onPostExecute(result);

		// These start at zero, so a failed call reports false with every total at 0.
		double valortotaliva = 0;
		double totaligv = 0;
		double totalgb = 0;
		double totalgbarra = 0;

		if (result.boolResult){
			// Expects at least four fields; for example "10,5<@>2<@>3<@>4" gives the four totals
			// in that order through Funcoes.double_dr.
			String[] resultado = result.strResult.split("<@>");
			valortotaliva = Funcoes.double_dr(resultado[0]);
			totaligv = Funcoes.double_dr(resultado[1]);
			totalgb = Funcoes.double_dr(resultado[2]);
			totalgbarra = Funcoes.double_dr(resultado[3]);

			if (onCalculou != null){
				onCalculou.onCalculou(true, valortotaliva, totaligv, totalgb, totalgbarra);
			}
		}else{
			if (onCalculou != null){
				onCalculou.onCalculou(false, valortotaliva, totaligv, totalgb, totalgbarra);
			}
		}
	}
}
