/*
 * Runs one open touch-sale document through screen state. At start, CarregaDados fills the company
 * database with the data for the client and product grids. The client button checks the header
 * fields, then goes through SelecionaCliente and StartValida; on success StartValida sets m_tipo,
 * m_cliente, m_data and m_armazemDoc and opens the product screen. Returns from the product or
 * closing screens, and closing or deleting lines, run GetTotais, which asks the server for totals
 * and line count and hands them to MostraDocumento. A null m_cliente means no document is open,
 * and after construction only MostraDocumento sets m_linhas, which decides whether closing and
 * deleting are allowed.
 */
package pt.elsif.wefatline;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import java.util.List;

/**
 * First screen of touch invoicing: the user picks movement type, warehouse and date, then a client
 * from the grid of miscellaneous clients (frmFtTouch_DlgSelClientes), and enters the lines in
 * frmFtTouch_SelProd. Back here the open document's totals are shown, and it can be closed
 * (PreparaFechoDoc -> frmFaturaCli1_Fecho, then printing) or discarded.
 */
public class frmFtTouch_0 extends EActivity {

	Context    m_ctx;
	/**
	 * Progress dialog of whichever task ran last: each task's onPreExecute replaces it and its
	 * onPostExecute dismisses it. It is also handed to PreparaFechoDoc and
	 * EliminaTodosProdutosFtAberto.
	 */
	EProgressDialog m_pgDialog;

	CTabPesqTipoMovNew   m_tipomov;
	CTabPesqArmazensNew  m_armazem;
	Edata                edatData;
	ETextView            lblCliente;
	ETextView            lblTotais;
	EBotao               butCliente;
	EBotao               butProdutos;
	EBotao               butEncerrar;
	EBotao               butEliminar;
	EBotao               butFechar;

	// The open document, set once the chosen client has been validated.
	TBL_Clientes   m_cliente = null;
	TBL_TabTipoMov m_tipo = null;
	/**
	 * Warehouse and date as they were validated. Later queries use these rather than the on-screen
	 * fields, which the user may change afterwards.
	 */
	String         m_armazemDoc = "";
	String         m_data = "";
	/**
	 * Line count last shown; 0 blocks closing and makes the delete button do nothing.
	 */
	int            m_linhas = 0;

	// Base de dados da empresa: ClientesDiv and ProdutosPatamar, read by the client and product grids.
	String  m_dbName = MainMod.DB_EmpresaName;
	/**
	 * Set by CarregaDados from a count of local ClientesDiv rows; until that task succeeds it
	 * stays false.
	 */
	boolean m_temClientesDiv = false;

	public static Intent getBaseIntent(Context p_ctx){

		Intent intent = new Intent(p_ctx, frmFtTouch_0.class);
		// onCreate reads no extras, so an empty bundle is enough.
		intent.putExtras(new Bundle());
		return intent;

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		m_ctx = this;

		setTitle("Faturação de Clientes (Touch)");

		setContentView(R.layout.frmfttouch_0);

		MainMod.Aplica_Gradientes_Activity(this, R.id.frmfttouch0_lo_base);

		m_tipomov=(CTabPesqTipoMovNew)findViewById(R.id.frmfttouch0_ctabTipoMov);
		m_tipomov._Init(m_ctx,false,true,false,1);
		// Limits the type lookup to module FC, the same module later given to the printing checks.
		m_tipomov._setAdditionalAndSQL(" and TabTipoMov.Modulo='FC' ");

		m_armazem=(CTabPesqArmazensNew)findViewById(R.id.frmfttouch0_ctabArmazem);
		m_armazem._Init(m_ctx,false,true,false);
		// The user's warehouse, as frmFaturaCli0 starts with it; only a user who may change it can.
		m_armazem._setConteudo(MainMod.config_UtilConfGeral.Armazem);
		// Only an AltArmazem of exactly "0" locks the field; any other value leaves it editable.
		m_armazem.setEnabled(!MainMod.config_UtilConfGeral.AltArmazem.equals("0"));

		edatData=(Edata)findViewById(R.id.frmfttouch0_edatDataMov);
		edatData.e_setDataNow();
		edatData.e_setTitle("Data");
		// Any ParaData other than "1" locks the date at the value just set.
		if(!MainMod.config_UtilConfGeral.ParaData.equals("1")){
			edatData.setEnabled(false);
		}

		lblCliente=(ETextView)findViewById(R.id.frmfttouch0_lblCliente);
		lblTotais=(ETextView)findViewById(R.id.frmfttouch0_lblTotais);
		// Shows the no-client state and also resets m_linhas to 0 before any document exists.
		MostraDocumento(null, 0);

		butCliente=(EBotao)findViewById(R.id.frmfttouch0_butCliente);
		butCliente.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Taps are ignored while any progress dialog is shown, so no second task or dialog
				// starts during a load.
				if (EProgressDialog.E_IsShown()) return;

				// Type, warehouse and date are checked in that order; only the first blank one is
				// reported.
				if (m_tipomov._getConteudo().Codigo.trim().length()==0){
					new EAlert(m_ctx).e_ShowInfoAlert("Atenção", "Não definiu o tipo de movimento!", "Ok", null);
				}else if (m_armazem._getConteudo().Codigo.trim().length()==0){
					new EAlert(m_ctx).e_ShowInfoAlert("Atenção", "Não definiu o armazém!", "Ok", null);
				}else if (edatData.e_getDataAMD().trim().length()==0){
					new EAlert(m_ctx).e_ShowInfoAlert("Atenção", "Não definiu a data do movimento!", "Ok", null);
				}else{
					SelecionaCliente();
				}

			}
		});

		butProdutos=(EBotao)findViewById(R.id.frmfttouch0_butProdutos);
		butProdutos.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (EProgressDialog.E_IsShown()) return;

				if (m_cliente==null){
					new EAlert(m_ctx).e_ShowInfoAlert("Atenção", "Não definiu o cliente!", "Ok", null);
					return;
				}

				AbreProdutos();

			}
		});

		butEncerrar=(EBotao)findViewById(R.id.frmfttouch0_butEncerrar);
		butEncerrar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (EProgressDialog.E_IsShown()) return;

				if (m_cliente==null){
					new EAlert(m_ctx).e_ShowInfoAlert("Atenção", "Não definiu o cliente!", "Ok", null);
					return;
				}

				// m_linhas is the server count from the last GetTotais; at 0 the document cannot
				// be closed.
				if (m_linhas==0){
					new EAlert(m_ctx).e_ShowInfoAlert("Atenção", "Não pode encerrar um documento sem produtos selecionados!", "Ok", null);
					return;
				}

				// Closing uses the header kept from validation, not the on-screen fields; "F"
				// matches the code passed to FaturaCli_Valida.
				PreparaFechoDoc p = new PreparaFechoDoc(m_ctx, null, m_pgDialog, m_cliente, m_tipo, m_data, m_armazemDoc, "F");
				p.setOnSaiListener(new PreparaFechoDoc.onSaiListener() {

					@Override
					public void onSai(boolean LimpaBrowse, int QtdeLinhas, int QtdeLinhasSel) {
						// However the closing preparation ends, the totals are fetched again from
						// the server.
						new GetTotais().execute();
					}
				});
				p.setOnActTotaisListener(new PreparaFechoDoc.onActTotaisParentListener() {

					@Override
					public void onActTotais(PreparaFechoDoc dc) {
						// Shows the totals computed by PreparaFechoDoc but keeps the current line
						// count.
						MostraDocumento(dc.getTotalizadores(), m_linhas);
					}
				});
				p.InitFechoDoc();

			}
		});

		butEliminar=(EBotao)findViewById(R.id.frmfttouch0_butEliminar);
		butEliminar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (EProgressDialog.E_IsShown()) return;

				// With no document or no lines, the tap is ignored without a message.
				if (m_cliente==null || m_linhas==0) return;

				EAlert ea = new EAlert(m_ctx);
				ea.setOnClicouListener(new EAlert.onClicouListener() {

					@Override
					public void Clicou(Context ctx, int which, String caption, String selec_id, String selec_ids, Object obj) {
						// Only which 1 deletes; the buttons are given in the order Sim, Não.
						if (which == 1) {
							EliminaTodosProdutosFtAberto e = new EliminaTodosProdutosFtAberto(m_ctx, m_pgDialog, MainMod.config_Utilizador, m_tipo.Codigo, m_cliente.Codigo, true);
							e.setOnEliminouListener(new EliminaTodosProdutosFtAberto.onEliminouListener() {

								@Override
								public void onTerminou(boolean result) {
									// The result flag is ignored: the totals are read again
									// whether or not the deletion succeeded.
									new GetTotais().execute();
								}
							});
							e.execute();
						}
					}
				});
				ea.e_ShowMultiButtonAlert("Eliminar", "Deseja eliminar todos os produto lançados?", null, "Sim", "Não");

			}
		});

		butFechar=(EBotao)findViewById(R.id.frmfttouch0_butFechar);
		butFechar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (EProgressDialog.E_IsShown()) return;

				finish();

			}
		});

		// Loading starts once the screen is built. The client button can be used before it ends,
		// while m_temClientesDiv is still false.
		new CarregaDados().execute();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {

		super.onActivityResult(requestCode, resultCode, resultData);

		// frmFtTouch_SelProd sets no result: the document is reloaded whenever it returns.
		if (requestCode==MainMod.frmFTTOUCH_SELPROD){
			new GetTotais().execute();
		}

		if (requestCode==MainMod.FRMFATURACLI1_FECHO){

			if (resultCode==RESULT_OK && resultData!=null && resultData.getExtras()!=null){

				Bundle extras = resultData.getExtras();

				String p_tipoFAC=extras.getString("Tipo_FAC", "");
				String p_numeroFAC=extras.getString("Numero_FAC", "");
				String p_tipoREC=extras.getString("Tipo_REC", "");
				String p_numeroREC=extras.getString("Numero_REC", "");
				String p_data=extras.getString("Data", "");
				String p_cliente=extras.getString("Cliente", "");

				// The document is closed: the next sale starts with choosing a client.
				m_cliente=null;
				MostraDocumento(null, 0);

				// When a receipt exists, invoice and receipt values are joined with ";" so that
				// one printing check covers both. Type and number are each joined on their own
				// test. Example: FAC "FT" and REC "RC" give "FT;RC".
				String strTipodoc=p_tipoFAC;
				String strNumdoc=p_numeroFAC;
				if (p_tipoREC.trim().length()>0){
					strTipodoc=p_tipoFAC+";"+p_tipoREC;
				}
				if (p_numeroREC.trim().length()>0){
					strNumdoc=p_numeroFAC+";"+p_numeroREC;
				}

				// Printing checks run only when type, number, date and client are all non-blank.
				if (strTipodoc.trim().length()>0 && strNumdoc.trim().length()>0 && p_data.trim().length() > 0 && p_cliente.trim().length() > 0){

					VerificacoesImpressao vpi = new VerificacoesImpressao(m_ctx,"FC",strTipodoc,strNumdoc,p_data,p_cliente,true, false);
					vpi.execute();

				}

			}else{

				// -99: the closing screen moved the document to another client.
				if (resultCode==-99 && resultData!=null && resultData.getExtras()!=null && resultData.getExtras().containsKey("Cliente")){
					m_cliente=(TBL_Clientes)resultData.getExtras().getSerializable("Cliente");
				}

				// Any other result, including cancel, keeps the open document and reloads its
				// totals. With no open document nothing is fetched.
				if (m_cliente!=null){
					new GetTotais().execute();
				}

			}

		}

	}

	/**
	 * The grid of miscellaneous clients, or the client search when there are none.
	 */
	private void SelecionaCliente(){

		// Code of the current client passed to the dialog; empty when no document is open.
		String cliAct = m_cliente==null ? "" : m_cliente.Codigo;

		// The third argument is true when CarregaDados found no ClientesDiv rows or has not
		// finished.
		frmFtTouch_DlgSelClientes dlg = new frmFtTouch_DlgSelClientes(m_ctx, m_dbName, !m_temClientesDiv, cliAct);
		dlg.setOnSelClienteResultListner(new frmFtTouch_DlgSelClientes.onSelClienteResultListener() {

			@Override
			public void OnSelCliente(frmFtTouch_DlgSelClientes dialog, String codigo, String descricao) {

				// An empty code means the choice was cancelled.
				if (codigo.trim().length()==0) return;

				// Validation reads type, date and warehouse as they are at selection time, not as
				// they were checked when the button was pressed.
				StartValida(m_tipomov._getConteudo().Codigo, codigo, edatData.e_getDataAMD(), m_armazem._getConteudo().Codigo);

			}
		});
		// Without miscellaneous clients the dialog has already opened the client search itself.
		if (m_temClientesDiv){
			dlg.show();
		}

	}

	/**
	 * The same server checks as frmFaturaCli0. On success the client's document becomes the open
	 * one and the product grid opens.
	 */
	private void StartValida(final String tipomov, final String cliente, final String data, final String armazem){

		FaturaCli_Valida valida = new FaturaCli_Valida();

		valida.setmOnFacturaCliValidaListener(new FaturaCli_Valida.onFacturaCliValida() {

			@Override
			public void onValida(TBL_TabTipoMov tipo, TBL_Clientes cli, String xdata) {

				// All four header fields change together. MostraDocumento then resets m_linhas to
				// 0 until the product screen returns and totals are fetched.
				m_tipo=tipo;
				m_cliente=cli;
				m_data=xdata;
				m_armazemDoc=armazem;
				MostraDocumento(null, 0);

				AbreProdutos();

			}
		} );

		// Results arrive only through the listener; if onValida is not called, any previous
		// document stays open.
		valida.Valida(m_ctx, "F", tipomov, armazem, cliente, data);

	}

	private void AbreProdutos(){

		// Passes the document header and m_dbName, where CarregaDados stored ProdutosPatamar.
		Intent intent = frmFtTouch_SelProd.getBaseIntent(m_ctx, m_cliente, m_tipo, m_armazemDoc, m_data, m_dbName);
		startActivityForResult(intent, MainMod.frmFTTOUCH_SELPROD);

	}

	/**
	 * Shows the open document: client, number of lines and its totals (row 0 of Totalizadores
	 * carries the document totals).
	 */
	private void MostraDocumento(List<Totalizadores> totais, int linhas){

		// Set before the null check, so clearing the client also zeroes the count.
		m_linhas=linhas;

		if (m_cliente==null){
			lblCliente.setText("Cliente: (nenhum)");
			lblTotais.setText("");
			return;
		}

		// Reads m_tipo, which StartValida sets together with m_cliente.
		lblCliente.setText("Cliente: "+m_cliente.Codigo+" - "+m_cliente.Descricao+"\n"+m_tipo.Codigo+" - "+m_tipo.Descricao);

		// A null or empty list falls back to a new Totalizadores instance.
		Totalizadores t = (totais!=null && totais.size()>0) ? totais.get(0) : new Totalizadores();
		// CasaDec sets the decimals of every amount shown.
		int dec = MainMod.config_ParamGeral.CasaDec;

		lblTotais.setText("Linhas: "+linhas
				+"\nIlíquido: "+Funcoes.string_FDNum(t.TOT_Iliq, dec)
				+"\nDescontos: "+Funcoes.string_FDNum(t.TOT_Desc, dec)
				+"\nIVA: "+Funcoes.string_FDNum(t.TOT_Iva, dec)
				+"\nTotal: "+Funcoes.string_FDNum(t.TOT_Tot, dec));

	}

	/**
	 * Fetches into the company database the miscellaneous clients (ClientesDiv, grouped in
	 * patamares by client group) and the product patamares (ProdutosPatamar: family, sub-family).
	 */
	private class CarregaDados extends EAsyncTask<Void, Void, RetDiversos>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			m_pgDialog = EProgressDialog.e_CreateProgressDialog(m_ctx, false, "Carregando dados","Aguarde por favor...");
		}

		@Override
		protected RetDiversos doInBackground(Void... params) {

			RetDiversos resp = new RetDiversos();

			// Miscellaneous clients with their group as patamar. PatamarDefault is 1 when the
			// group equals that of the client named in ParamGeral.CliDiversos, and the
			// ConfigWeFatLine filter on Clientes is appended.
			String sqlClientesDiv = "Select Clientes.Codigo, Clientes.Descricao, Clientes.Grupo as Patamar, TabGrupoCli.Descricao as PatamarDesc, " +
					"Case When Clientes.Grupo=(Select Top 1 C.Grupo From Clientes as C with(nolock), ParamGeral as P with(nolock) Where C.Codigo=P.CliDiversos) Then 1 Else 0 End as PatamarDefault " +
					"From Clientes with(nolock) inner join TabGrupoCli with(nolock) on TabGrupoCli.Codigo=Clientes.Grupo " +
					"Where Clientes.Diversos='1'"+Funcoes.string_ConfigWeFatLineBuildWhere("Clientes");

			// One row per distinct family and sub-family pair. Through IsNull and the left join,
			// products without a sub-family get empty sub-patamar fields.
			String sqlProdutosPatamar = "Select Distinct 'Familia' as CampoPatamar, Produtos.Familia as Patamar, TabFamPro.Descricao as PatamarDesc, 0 as PatamarDefault, " +
					"'SubFamilia' as CampoSubPatamar, IsNull(Produtos.SubFamilia,'') as SubPatamar, IsNull(TabSubFamPro.Descricao,'') as SubPatamarDesc " +
					"From Produtos with(nolock) inner join TabFamPro with(nolock) on TabFamPro.Codigo=Produtos.Familia " +
					"left outer join TabSubFamPro with(nolock) on TabSubFamPro.Codigo=Produtos.SubFamilia " +
					"Where 1=1"+Funcoes.string_ConfigWeFatLineBuildWhere("Produtos");

			try{

				ServiceConnect conn = new ServiceConnect(frmFtTouch_0.this, m_ctx, MainMod.WS_Service_ServerAddress);
				// Both queries are stored into m_dbName in one call, as tables ClientesDiv and
				// ProdutosPatamar.
				resp = conn.Get_Server_Data_DB3(m_dbName, "ClientesDiv", sqlClientesDiv, "ProdutosPatamar", sqlProdutosPatamar);

				if (resp.boolResult){
					DB_Transf dbt = new DB_Transf(m_ctx, m_dbName);
					dbt.open();
					// The flag is counted from the local copy only after a successful transfer;
					// after a failure it keeps its previous value.
					Cursor cur = dbt.rawQuery_COLLATE("Select count(*) as conta from ClientesDiv", null);
					if (cur.moveToFirst()){
						m_temClientesDiv = cur.getInt(cur.getColumnIndex("conta")) > 0;
					}
					cur.close();
					dbt.close();
				}

			}catch(Exception e1){
				// String.valueOf turns a null exception message into "null", so onPostExecute can
				// always call startsWith.
				resp.boolResult=false;
				resp.strResult=String.valueOf(e1.getMessage());
			}

			return resp;
		}

		@Override
		protected void onPostExecute(RetDiversos result) {
			super.onPostExecute(result);

			if (m_pgDialog!=null){
				m_pgDialog.e_dismiss();
			}

			if (!result.boolResult){
				String msg = result.strResult;
				// Drops the "exp_" prefix, so "exp_Timeout" is shown as "Timeout.".
				if (msg.startsWith("exp_")) msg = msg.substring(4);
				new EAlert(m_ctx).e_ShowInfoAlert("Atenção", msg + ".", "Ok", null);
			}

		}

	}

	/**
	 * Totals, line count and warehouse of the open document, as PreparaFechoDoc reads them.
	 */
	private class GetTotais extends EAsyncTask<Void, Void, RetDiversos>{

		/**
		 * Written on the background thread and read in onPostExecute. They stay null and 0 when
		 * the call fails, which MostraDocumento shows as empty totals.
		 */
		List<Totalizadores> totais = null;
		int linhas = 0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			m_pgDialog = EProgressDialog.e_CreateProgressDialog(m_ctx, false, "Carregando documento","Aguarde por favor...");
		}

		@Override
		protected RetDiversos doInBackground(Void... params) {

			RetDiversos resp = new RetDiversos();

			try{

				ServiceConnect conn = new ServiceConnect(frmFtTouch_0.this, m_ctx, MainMod.WS_Service_ServerAddress);
				// A null m_tipo or m_cliente throws here and ends, through the catch, as a failed
				// result.
				resp = conn.WeFatLine_GetTotais_DS(m_tipo.Codigo, m_cliente.Codigo, m_data, m_armazemDoc);

				if (resp.boolResult){
					// Both lists are parsed from the same reply: the totals rows, and a
					// ContaLinhasDoc row whose ContagemTotal is the line count.
					totais = ServiceConnect.parseSoapXml(resp.retMsg, "Totalizadores", Totalizadores.class);
					List<ContaLinhas> conta = ServiceConnect.parseSoapXml(resp.retMsg, "ContaLinhasDoc", ContaLinhas.class);
					if (conta.size()>0){
						linhas = conta.get(0).ContagemTotal;
					}
				}

			}catch(Exception e1){
				resp.boolResult=false;
				resp.strResult=String.valueOf(e1.getMessage());
			}

			return resp;
		}

		@Override
		protected void onPostExecute(RetDiversos result) {
			super.onPostExecute(result);

			if (m_pgDialog!=null){
				m_pgDialog.e_dismiss();
			}

			// The document is redrawn before any error alert; after a failure it shows empty
			// totals and 0 lines.
			MostraDocumento(totais, linhas);

			if (!result.boolResult){
				String msg = result.strResult;
				if (msg.startsWith("exp_")) msg = msg.substring(4);
				new EAlert(m_ctx).e_ShowInfoAlert("Atenção", msg + ".", "Ok", null);
			}

		}

	}

}
