/*
 * Saves a product line to the open document through the web service, sending the product, client
 * code, movement type, warehouse, the nrupdate value and the edited values. doInBackground makes
 * the call and, on success, parses the returned document lines and totals. onPostExecute hides the
 * progress bar, shows the error text if the call failed, and then always calls the listener.
 */
package pt.elsif.wefatline;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

import java.util.List;

public class FtTouch_GravaLinha extends EAsyncTask<Void, Void, RetDiversos> {
	/**
	 * Written only in doInBackground: the first returned "DocAberto" line on success, and null on
	 * failure or when the response holds no lines.
	 */
	private FtTouch_DocLinha mLinhaSave;
	private onGravouFinished mOnGravouFinishedListener = null;
	
	private ProgressBar mPgBar;
	private Context mctx;
	private TBL_Produtos mProduto;
	private TBL_Clientes mCliente;
	private String mTipoMov;
	private String mArmazem;
	private FtTouch_DadosLinhaEdit mValoresLinhaEdit;
	private List<Totalizadores> mTotalizadores;
	private int mNRUpdate;

	public FtTouch_GravaLinha(Context mctx, ProgressBar pgbar,
			TBL_Produtos produto, TBL_Clientes cliente, String tipomov,
			String armazem, FtTouch_DadosLinhaEdit pValoresLinhaEdit,
			int nrupdate) {
		this.mNRUpdate = nrupdate;
		this.mValoresLinhaEdit = pValoresLinhaEdit;
		this.mPgBar = pgbar;
		this.mctx = mctx;
		this.mProduto = produto;
		this.mCliente = cliente;
		this.mTipoMov = tipomov;
		this.mArmazem = armazem;
	}

	public void setOnGravouFinishedListener(onGravouFinished listener) {
		this.mOnGravouFinishedListener = listener;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		mPgBar.setVisibility(View.VISIBLE);
	}

	@Override
	protected RetDiversos doInBackground(Void... params) {
		ServiceConnect sc = new ServiceConnect((Activity) mctx, mctx,
				MainMod.WS_Service_ServerAddress);
		RetDiversos result;

		// Arguments are passed by position, so their order must match the service method's
		// parameter list. Diversos appears twice, and the literal 0 and a new ConteudoCodBarras
		// fill slots that are not taken from the edit values. mProduto.Servico must hold an
		// integer string, because Integer.valueOf throws otherwise.
		result = sc
				.WeFatLine_FtTouch_GravaLinha(
						mProduto,
						mTipoMov,
						mCliente.Codigo,
						mArmazem,
						mNRUpdate,
						mValoresLinhaEdit.Quant,
						mValoresLinhaEdit.Desc1,
						mValoresLinhaEdit.Desc2,
						mValoresLinhaEdit.Desc3,
						mValoresLinhaEdit.Cub_Comprimento,
						mValoresLinhaEdit.Cub_Altura,
						mValoresLinhaEdit.Cub_Largura,
						mValoresLinhaEdit.Cub_Quant,
						mValoresLinhaEdit.QuantConvert,
						mValoresLinhaEdit.ObsLinha,
						mValoresLinhaEdit.Localizacao,
						mValoresLinhaEdit.Lote,
						mValoresLinhaEdit.LoteDataValidade,
						mValoresLinhaEdit.LoteDataFabrico,
						mValoresLinhaEdit.Estacao,
						mValoresLinhaEdit.Sexo,
						mValoresLinhaEdit.Referencia,
						mValoresLinhaEdit.Modelo,
						mValoresLinhaEdit.Cor,
						mValoresLinhaEdit.Tamanho,
						mValoresLinhaEdit.Comprimento,
						mValoresLinhaEdit.Fornecedor,
						MainMod.config_Utilizador,
						mValoresLinhaEdit.Vendedor,
						mValoresLinhaEdit.IvaTab,
						mValoresLinhaEdit.IvaTaxa,
						mValoresLinhaEdit.IvaInc,
						mValoresLinhaEdit.Unidade, Integer.valueOf(
								mProduto.Servico).intValue(),
						mValoresLinhaEdit.Diversos,
						mCliente.ClienteIRS,
						0,
						mValoresLinhaEdit.OutUnicod,
						mValoresLinhaEdit.OutUniQuant,
						mValoresLinhaEdit.PromoPrecoValor,
						mValoresLinhaEdit.Preco,
						mValoresLinhaEdit.PCusto,
						mValoresLinhaEdit.PCompra,
						mValoresLinhaEdit.Diversos,
						new ConteudoCodBarras(),
						mValoresLinhaEdit.SaftSerialNumber,
						mValoresLinhaEdit.Udi,
						mValoresLinhaEdit.Paletes,
						mValoresLinhaEdit.Pecas,
						mValoresLinhaEdit.TipoDevolve,
						mValoresLinhaEdit.NumDevolve,
						mValoresLinhaEdit.AnoDevolve,
						Funcoes.int_BoolToInt(mValoresLinhaEdit.MarcaPreco),
						Funcoes.int_BoolToInt(mValoresLinhaEdit.MarcaDesconto),
						mValoresLinhaEdit.Act_Precos_Lote,
						mValoresLinhaEdit.ListaComposicao,
						mValoresLinhaEdit.FitoFarmaceutico_Aplicador,
						String.valueOf(mValoresLinhaEdit.Precario),
						mValoresLinhaEdit.Medida, mValoresLinhaEdit.Factor,
						mValoresLinhaEdit.Saft_Reason);

		// Clears both results, so the listener receives null for the line and for the totals after
		// a failed save.
		if (!result.boolResult) {
			mLinhaSave = null;
			mTotalizadores = null;
			return result;
		}

		// preenche lista de linhas do documento
		List<FtTouch_DocLinha> linhas = ServiceConnect.parseSoapXml(
				result.retMsg, "DocAberto", FtTouch_DocLinha.class);
		mTotalizadores = ServiceConnect.parseSoapXml(result.retMsg,
				"Totalizadores", Totalizadores.class);

		// Only element 0 is kept as the saved line; an empty list leaves mLinhaSave null.
		if (linhas.size() > 0)
			mLinhaSave = linhas.get(0);

		return result;
	}

	@Override
	protected void onPostExecute(RetDiversos result) {
		super.onPostExecute(result);
		mPgBar.setVisibility(View.GONE);

		if (!result.boolResult) {
			// Drops a four-character prefix from retMsg, so "exp_Sem stock" shows as "Sem stock".
			// A retMsg of four characters or fewer stays whole, and only an empty one falls back
			// to strResult without its first four characters.
			String str = result.retMsg;

			if (str.length() > 4)
				str = str.substring(4);

			if (str.length() == 0 && result.strResult.length() > 4)
				str = result.strResult.substring(4);

			new EAlert(mctx).e_ShowInfoAlert("Atenção", str, "Ok", null);
			
		}
		
		// Called after both success and failure, and only after any error alert has been shown.
		if (mOnGravouFinishedListener != null)
			mOnGravouFinishedListener.onGravouFinished(mLinhaSave, mTotalizadores);
	}

	public interface onGravouFinished {
		void onGravouFinished(FtTouch_DocLinha linhagravada, List<Totalizadores> totalizadores);
	}

}
