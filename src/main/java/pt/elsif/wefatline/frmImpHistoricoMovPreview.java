/*
 * Shows the movement history that frmImpHistoricoMov loaded into a local SQLite file. It takes the
 * file names and filter values from the intent extras and makes no service call. Header texts
 * summarise client, product, period and user scope, and lvwMovs lists the MovProHist rows. The
 * print button repeats the source form's choice between Bluetooth printing of the same file and
 * sending the already generated PDF.
 */
package pt.elsif.wefatline;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

public class frmImpHistoricoMovPreview extends EActivity {

	private Context mctx;
	private EProgressDialog mPgDial;
	
	private String mCliente = "";
	private String mClienteDesc = "";
	private String mProduto = "";
	private String mProdutoDesc = "";
	private String mDataIni = "";
	private String mDataFim = "";
	private boolean mSoMovsUtilAct = false;
	
	/**
	 * Both names stay empty when the extras lack them; an empty PDF name means Imprime1 sends
	 * nothing.
	 */
	private String mPdfFileName = "";
	private String mDbFileName = "";
	
	ETextView tvCliente;
	ETextView tvClienteDesc;
	ETextView tvProduto;
	ETextView tvProdutoDesc;
	ETextView tvPeriodoDesc;
	ETextView tvUtilizadorAct;
	
	private ListViewManager lvwMovs;
	EBotao butFechar;
	EBotao butImprimir;
	
	/**
	 * The keys written here must match the containsKey checks in onCreate; somovsutilact is the
	 * only boolean.
	 */
	public static Intent GetBaseIntent(Context ctx, String cliente, String clienteDesc, String produto, String produtoDesc, String dataIni, String dataFim, boolean isMovsUtilAct, String pdfFileName, String dbFileName){
		Intent it = new Intent(ctx, frmImpHistoricoMovPreview.class);
		
		Bundle params = new Bundle();
		params.putString("cliente", cliente);
		params.putString("clientedesc", clienteDesc);
		
		params.putString("produto", produto);
		params.putString("produtodesc", produtoDesc);
		
		params.putString("dataini", dataIni);
		params.putString("datafim", dataFim);
		
		params.putBoolean("somovsutilact", isMovsUtilAct);
		
		params.putString("pdffilename", pdfFileName);
		params.putString("dbfilename", dbFileName);
		
		it.putExtras(params);
		
		return it;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mctx = this;
		setContentView(R.layout.frmimphistoricomovpreview);
	    MainMod.Aplica_Gradientes_Activity(this, R.id.loMain, true);
	    
		tvCliente = (ETextView) findViewById(R.id.tvCliente);
		tvClienteDesc = (ETextView) findViewById(R.id.tvClienteDesc);
		tvProduto = (ETextView) findViewById(R.id.tvProduto);
		tvProdutoDesc = (ETextView) findViewById(R.id.tvProdutoDesc);
		tvPeriodoDesc = (ETextView) findViewById(R.id.tvPeriodoDesc);
		tvUtilizadorAct = (ETextView) findViewById(R.id.tvUtilizadorAct);
		
		butFechar = (EBotao) findViewById(R.id.butFechar);
		butFechar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		butImprimir = (EBotao) findViewById(R.id.butImprimir);
		butImprimir.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!MainMod.CheckAcesso("frmHistMov", "Hist. de Mov. Cliente/Produto", "butImprimir")){
					new EAlert(mctx).e_ShowInfoAlert("Atenção", "Acesso negado!", "Ok", null);
					return;
				}
				Imprime0();
			}
		});
		
		Bundle mPars = getIntent().getExtras();

		// Each missing key leaves its field at the "" or false default.
		if (mPars!=null){
			if (mPars.containsKey("cliente"))
				mCliente = mPars.getString("cliente");
			
			if (mPars.containsKey("clientedesc"))
				mClienteDesc = mPars.getString("clientedesc");
			
			if (mPars.containsKey("produto"))
				mProduto = mPars.getString("produto");
			
			if (mPars.containsKey("produtodesc"))
				mProdutoDesc = mPars.getString("produtodesc");
			
			if (mPars.containsKey("dataini"))
				mDataIni = mPars.getString("dataini");
			
			if (mPars.containsKey("datafim"))
				mDataFim = mPars.getString("datafim");
			
			if (mPars.containsKey("somovsutilact"))
				mSoMovsUtilAct = mPars.getBoolean("somovsutilact");
			
			if (mPars.containsKey("pdffilename"))
				mPdfFileName = mPars.getString("pdffilename");
			
			if (mPars.containsKey("dbfilename"))
				mDbFileName = mPars.getString("dbfilename");
			
		}
		
		if (mCliente.trim().length()>0) tvCliente.setText(mCliente); else tvCliente.setText("Todos");
		if (mClienteDesc.trim().length()>0) tvClienteDesc.setText(mClienteDesc);
		
		if (mProduto.trim().length()>0) tvProduto.setText(mProduto); else tvProduto.setText("Todos");
		if (mProdutoDesc.trim().length()>0) tvProdutoDesc.setText(mProdutoDesc);
		
		// Both dates give "De X a Y", only the start gives "A partir de X", only the end gives
		// "Até Y", and with neither the period view is left as laid out. Each date passes through
		// Funcoes.string_gData.
		if (mDataIni.trim().length()>0 && mDataFim.trim().length()>0)
			tvPeriodoDesc.setText("De " + Funcoes.string_gData(mDataIni) + " a " + Funcoes.string_gData(mDataFim));
		else
		if (mDataIni.trim().length()>0)
			tvPeriodoDesc.setText("A partir de " + Funcoes.string_gData(mDataIni));
		else
		if (mDataFim.trim().length()>0)
			tvPeriodoDesc.setText("Até " + Funcoes.string_gData(mDataFim));
		
		
		if (mSoMovsUtilAct)
			tvUtilizadorAct.setText("Só movimentos do utilizador atual");
		else
			tvUtilizadorAct.setText("Movimentos de todos os utilizadores");
		
		//Lista de movimentos
		lvwMovs = (ListViewManager) findViewById(R.id.lvwMovs);
		// Fixed row height of 50; the header height comes from configuration.
		lvwMovs.e_setRowHeight(50);
		lvwMovs.e_setCabHeight(MainMod.config_alturacabvw);
		lvwMovs.e_setPermanentSelector(false);
		
		ListViewColumn colData = new ListViewColumn("Data", "Data", 120, 0, 1, "", 0);
		colData.paddingLeft = 10;
		lvwMovs.e_addColumn(colData);
		
		ListViewColumn colTipo = new ListViewColumn("Tipo", "Tipo", 50, 0, 0, "", 0);
		lvwMovs.e_addColumn(colTipo);
		
		ListViewColumn colNum = new ListViewColumn("Numero", "Número", 100, 0, 0, "", 0);
		lvwMovs.e_addColumn(colNum);
		
		ListViewColumn colProCod = new ListViewColumn("Codigo", "Produto", 160, 0, 0, "", 0);
		lvwMovs.e_addColumn(colProCod);

		ListViewColumn colProDesc = new ListViewColumn("Descricao", "Descrição", 250, 0, 0, "", 0);
		lvwMovs.e_addColumn(colProDesc);
		
		// Quantity and price take their last argument from CasaDecQuant and CasaDecPreco in the
		// general parameters, while the three discount columns use 4.
		ListViewColumn colQUant = new ListViewColumn("QuantNormal", "Quant.", 100, 1, 2, "", MainMod.config_ParamGeral.CasaDecQuant);
		lvwMovs.e_addColumn(colQUant);
		
		ListViewColumn colPrc = new ListViewColumn("Preco", "Preço", 100, 1, 2, "", MainMod.config_ParamGeral.CasaDecPreco);
		lvwMovs.e_addColumn(colPrc);
		
		ListViewColumn colDscPer1 = new ListViewColumn("DescontoPer1", "Dsc.1 %", 90, 1, 2, "", 4);
		lvwMovs.e_addColumn(colDscPer1);
		
		ListViewColumn colDscPer2 = new ListViewColumn("DescontoPer2", "Dsc.2 %", 90, 1, 2, "", 4);
		lvwMovs.e_addColumn(colDscPer2);
		
		ListViewColumn colDscPer3 = new ListViewColumn("DescontoPer3", "Dsc.3 %", 90, 1, 2, "", 4);
		lvwMovs.e_addColumn(colDscPer3);
		
		lvwMovs.e_setDbName(mDbFileName);
		// Reads the file named in the extras, so the list shows exactly what the source form
		// fetched, in NumRegisto order.
		lvwMovs.e_setSQLStatement("Select * from MovProHist Order By NumRegisto");
		
		// The dialog is created before the load, and the listener that dismisses it is set before
		// e_Load is called, so it is in place when loading finishes.
		mPgDial = EProgressDialog.e_CreateProgressDialog(mctx, false, "Aguarde por favor", "Recolhendo dados...");
		
		lvwMovs.setOnLoadFinishedListener(new ListViewManager.onLoadFinishedListener() {
			@Override
			public void onLoadFinished(int qdade) {
				if (mPgDial!=null)
					mPgDial.e_dismiss();
			}
		});
		
		lvwMovs.e_Load();
		
	}
	
	/**
	 * Same printer choice as the source form: the PDF model always sends the PDF. PDF generation
	 * allowed asks the user, where "1" prints and any other choice sends the PDF. Anything else
	 * prints on Bluetooth.
	 */
	private void Imprime0(){
		
		if (MainMod.config_PrinterModel==BluetoothPrinter.modPDFDocument){
			Imprime1(true);
		}else
		if (MainMod.config_PrinterModel!=BluetoothPrinter.modPDFDocument && MainMod.config_PodeGerarPDF==1){
			EAlert mAl = new EAlert(mctx);
			
			mAl.setOnClicouListener(new EAlert.onClicouListener() {
				@Override
				public void Clicou(Context ctx, int iDlg, String strRet, String strRetDescr, String strTitleRet, Object extrasRet) {
					if (iDlg==0){
						if (strRet.equals("1"))
							Imprime1(false);
						else
							Imprime1(true);
					}
				}
			});

			mAl.e_ShowSingleSelDialog("Impressora a utilizar",
					  "Selecionar",
					  "Cancelar", 
					  "1:" + MainMod.getPrinterNameAbrev() + ";" +
					   "2:Documento PDF;", "1", null);
		}else
			Imprime1(false);
		
	}
	
	/**
	 * Unlike the source form, the PDF branch does not look at any direct-to-printer option; it
	 * sends whenever a PDF name was passed in.
	 */
	private void Imprime1(boolean pdf){
		
		if (!pdf){
			if (!Funcoes.CheckBluetoothEnabled((Activity)mctx)){
				Funcoes.TostaBluetooth(mctx, mPgDial);
				return;
			}
			
			ImprimeDocs imp = new ImprimeDocs(mctx, mPgDial);
			imp.setOnImprimiuListener(new ImprimeDocs.onImprimiuListener() {
				
				@Override
				public void onImprimiu(String mensagem) {
					if (mPgDial!=null)
						mPgDial.e_dismiss();
				}
			});
			// Prints from the same database file the list shows, using the filter values received
			// in the extras.
			imp.ImprimeHistoricoProCli(mDbFileName, mDataIni, mDataFim, mCliente, mClienteDesc, mProduto);
		}else{
			//Enviar PDF
			if (mPdfFileName.length()>0)
				Funcoes.void_SendPDF2App((Activity)mctx, mPdfFileName);
		}
		
	}

}
