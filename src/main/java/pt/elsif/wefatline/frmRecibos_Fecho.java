/*
 * Drives the screen that closes a receipt: GetBaseIntent packs the client, movement type, totals
 * and document list, and onCreate unpacks them, binds every view and listener, then starts
 * LoadInicial. LoadInicial asks the web service to prepare the local database named by m_dbname
 * and fills the form from it. Picking another warehouse or closing date runs
 * CarregaDadosTransporte against m_dbname_dt to refresh the transport data. Continuar runs
 * validacoes_locais, then validacoes_servidor, and only on success WeFatLine_Recibos_FechoDoc
 * sends every value; a good reply ends the activity with RESULT_OK through
 * prepara_para_imprimir_doc.
 */
package pt.elsif.wefatline;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.util.ArrayList;

/**
 * Activity holding every control of the closing form as a field, so that listeners, validation and
 * the async tasks can all read the current values. The fields are assigned in onCreate. The inner
 * tasks write to them again on the UI thread in their onPostExecute methods, so the form is only
 * complete after LoadInicial finishes.
 */
public class frmRecibos_Fecho extends EActivity {
	/**
	 * Set to this activity in onCreate and passed as the context to every picker, alert, dialog,
	 * database helper and service call, including those made from the anonymous listeners and
	 * inner tasks.
	 */
	Context m_ctx;

	VerticalScrollView m_vsbMain;
	ProgressBar m_pgLoading;
	/**
	 * Shared by LoadInicial, CarregaDadosTransporte and WeFatLine_Recibos_FechoDoc. Each task
	 * stores its own dialog here in onPreExecute and dismisses whatever the field holds in
	 * onPostExecute, so only the most recently created dialog is reachable.
	 */
	EProgressDialog m_pgdialog;

	LinearLayout m_loMain, m_loTipoMovDescPP;
	LinearLayout m_loFormaPag;
	LinearLayout m_loMotIseIva;
	LinearLayout m_loRefleteBancos;
	LinearLayout m_loDadosCliente;
	LinearLayout m_loSujPassivo;
	LinearLayout m_loDadosTransporte;
	LinearLayout m_loBotoes;
	ECheckBox m_chkVerDadosCliente;
	ECheckBox m_chkRefleteBancos;
	ECheckBox m_chkVerDadosTransporte;
	ETextBox m_txtCodIvaMotivo;
	CTabPesqMotivosIseIvaNew m_ctabPesqMotivo;
	CTabFormasPagSel m_ctabPagaComoSel;
	CTabPesqTipoMovNew m_ctabTipoMovDescPP;

	CTabPesqDefaultNew m_ctabCobrador;
	CTabPesqDefaultNew m_ctabVendedor;
	CTabPesqArmazensNew m_ctabArmazem;
	ETextBox m_txtObsExtrato, m_txtObsGeral;
	ETextBox m_txtContribuinte;
	ETextBox m_txtDeferencia;
	ETextBox m_txtNome;
	ETextBox m_txtMorada;
	ETextBox m_txtLocal;
	CTabPesqPostalNew m_ctabPesqCodPostal;
	CTabPesqDefaultNew m_ctabPesqPais;
	CTabPesqClientesMoradasNew m_ctabPesqClientesMoradas_Fact, m_ctabPesqClientesMoradas_Descarga;

	ETextBox m_txtCarga_ArmazemDescricao;
	ETextBox m_txtCarga_Localizacao;
	CTabPesqPostalNew m_ctabCarga_CodPostal;
	ETextBox m_txtCarga_Rua;
	ETextBox m_txtCarga_Policia;
	ETextBox m_txtCarga_Morada;
	ETextBox m_txtCarga_Localidade;
	ETextBox m_txtCarga_Distrito;
	CTabPesqDefaultNew m_ctabCarga_Pais;
	CTabPesqDefaultNew m_ctabCarga_Expedicao;

	ETextBox m_txtMatricula;
	EPicBotao m_butPesqMatricula;

	ETextBox m_txtDescarga_ArmazemDescricao;
	ETextBox m_txtDescarga_Localizacao;
	CTabPesqPostalNew m_ctabDescarga_CodPostal;
	ETextBox m_txtDescarga_Rua;
	ETextBox m_txtDescarga_Policia;
	ETextBox m_txtDescarga_Morada;
	ETextBox m_txtDescarga_Localidade;
	ETextBox m_txtDescarga_Distrito;
	CTabPesqDefaultNew m_ctabDescarga_Pais;
	ETextBox m_txtDescarga_EntregaID;

	ETextBox m_txtAOrdem_Banco;
	ETextBox m_txtLocalEmissao_Banco;
	CTabPesqBancosNew m_ctabBanco_Banco;
	CTabPesqContaBanNew m_ctabConta_Banco;
	CTabPesqDefaultNew m_ctabPagaComo_Banco;
	CTabPesqTipoMovNew m_ctabTipoMov_Banco;
	ETextBox m_txtObsGeral_Banco;

	Esel m_eselSujPassivo;
	Edata m_edatData_Inicio;
	Ehora m_ehorHora_Inicio;
	Edata m_edatData_Fim;
	Ehora m_ehorHora_Fim;
	Edata m_edatData_Recepcao;
	Edata m_edatData_Entrega;



	ETextBox m_txtTipo;
	ETextBox m_txtDescTipo;
	ETextBox m_txtNumero;
	Edata m_edatDataEncerramento;
	EValor m_evalTotalDocumento;
	EBotao m_butCopiaDadosCliente2Descarga;
	EBotao m_butInverter;
	EBotao m_butContinuar;
	EBotao m_butCancelar;


	EPicBotao m_butPesqObsGeral;

	/**
	 * Local database file that LoadInicial passes to the initial service call and then reads for
	 * MsgErro, Recibos_Fecho, DadosTransporte and the country, postal code and dispatch tables.
	 * The exemption motive picker and the payment method selector are also pointed at it.
	 */
	String m_dbname="ReciboFecho_Ini.db3";
	/**
	 * Separate database file used only by CarregaDadosTransporte. A warehouse or date change
	 * therefore refreshes transport data without touching the file the rest of the form was loaded
	 * from.
	 */
	String m_dbname_dt="Recibos_dadostransporte.db3";

	TBL_Clientes m_cliente; //carregado do intent
	TBL_TabTipoMov m_tipo;  //carregado do intent
	/**
	 * A value above 0 makes LoadInicial.CarregaControls show the discount movement type row, and
	 * that row then becomes mandatory in validacoes_locais. The total is shown read-only in
	 * m_evalTotalDocumento and handed to the payment selector's _Init.
	 */
	double m_totaldoc=0;    //carregado do intent
	double m_valdescpp=0;   //carregado do intent
	String m_lista_documentos="";  //carregado do intent

	/**
	 * Snapshot of the client's billing fields, taken at the end of LoadInicial.CarregaControls
	 * after those fields are filled. When the alternative billing address picker returns an item
	 * with a blank Codigo, these values are written back, undoing an earlier alternative address.
	 */
	String tDeferencia="", tMorada="", tLocal="";
	/**
	 * Warehouse codes for loading and unloading, taken from the DadosTransporte row. No view shows
	 * them, so they reach the server only through these fields when WeFatLine_Recibos_FechoDoc is
	 * built.
	 */
	String m_carga_armazem="",m_descarga_armazem="";
	/**
	 * m_lastarmazem remembers the warehouse whose transport data was last requested, so that
	 * picking the same warehouse again starts no reload. m_lastdata keeps the DataServer value
	 * read from Recibos_Fecho.
	 */
	String m_lastarmazem="", m_lastdata="";

	/**
	 * Postal code record paired with the snapshot above and restored in the same case.
	 */
	TBL_TabPostal tCodPost;

	/**
	 * Builds the only intent shape onCreate understands, under the keys Cliente, Tipo, TotalDoc,
	 * ValDescPP and ListaDocumentos. Cliente and Tipo must not be null: onCreate reads
	 * m_tipo.AfectaBan and m_cliente.Codigo while binding pickers, before any null check.
	 */
	public static Intent GetBaseIntent(Context context,TBL_Clientes cliente,TBL_TabTipoMov tipo,double totaldocumento,double valdescpp,String listaDocumentos) {

		Intent intent = new Intent(context, frmRecibos_Fecho.class);

		Bundle bnd_temp = new Bundle();
		bnd_temp.putSerializable("Cliente", cliente);
		bnd_temp.putSerializable("Tipo", tipo);
		bnd_temp.putDouble("TotalDoc", totaldocumento);
		bnd_temp.putDouble("ValDescPP", valdescpp);
		bnd_temp.putString("ListaDocumentos", listaDocumentos);

		intent.putExtras(bnd_temp);
		return intent;
	}

	/**
	 * Filled by LoadInicial from the first row of Documentos in Recibos_Docs.db3. It stays 0 when
	 * that query finds no row or throws, and it is sent unchanged to the server as calculasemiva.
	 */
	int m_chkCalculaSemIva=0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frmrecibos_fecho);
		MainMod.Aplica_Gradientes_Activity(this, R.id.base_lo, true);
		m_ctx=this;
		// Each extra is read only when its key is present. A missing total or discount keeps 0,
		// which also keeps the discount row hidden later, and a missing document list keeps the
		// empty string.
		Bundle bunExtras = this.getIntent().getExtras();
		if (bunExtras!=null){
			if (bunExtras.containsKey("Cliente")){
				this.m_cliente=(TBL_Clientes) bunExtras.getSerializable("Cliente");
			}
			if (bunExtras.containsKey("Tipo")){
				this.m_tipo=(TBL_TabTipoMov) bunExtras.getSerializable("Tipo");
			}
			if (bunExtras.containsKey("TotalDoc")){
				this.m_totaldoc=bunExtras.getDouble("TotalDoc");
			}
			if (bunExtras.containsKey("ValDescPP")){
				this.m_valdescpp=bunExtras.getDouble("ValDescPP");
			}
			if (bunExtras.containsKey("ListaDocumentos")){
				this.m_lista_documentos=bunExtras.getString("ListaDocumentos");
			}
		}


		//========================================================
		this.m_vsbMain=(VerticalScrollView)this.findViewById(R.id.frmRecibos_Fecho_vsbMain);
		this.m_vsbMain._setScrollableListviews(false);
		this.m_pgLoading = (ProgressBar)findViewById(R.id.frmRecibos_Fecho_pgLoading);
		this.m_pgLoading.setVisibility(View.GONE);

		this.m_loMain=(LinearLayout)this.findViewById(R.id.frmRecibos_Fecho_loMain);
		this.m_loFormaPag=(LinearLayout)this.findViewById(R.id.frmRecibos_Fecho_loFormaPag);
		this.m_loTipoMovDescPP=(LinearLayout)findViewById(R.id.frmRecibos_Fecho_loTipoMovDescPP);
		// These starting visibilities are provisional: LoadInicial.CarregaControls sets the
		// payment, taxpayer, bank and discount rows again from m_tipo and m_cliente once the data
		// has loaded.
		this.m_loTipoMovDescPP.setVisibility(View.GONE);
		this.m_loMotIseIva=(LinearLayout)this.findViewById(R.id.frmRecibos_Fecho_loMotIseIva);
		// The motive row starts INVISIBLE rather than GONE. validacoes_locais only demands a
		// motive when the row is exactly VISIBLE, so no motive is required until the discount type
		// listener shows the row.
		this.m_loMotIseIva.setVisibility(View.INVISIBLE);
		this.m_loDadosCliente=(LinearLayout)this.findViewById(R.id.frmRecibos_Fecho_loDadosCliente);
		this.m_loDadosCliente.setVisibility(View.GONE);
		this.m_loSujPassivo=(LinearLayout)this.findViewById(R.id.frmRecibos_Fecho_loSujPassivo);
		this.m_loSujPassivo.setVisibility(View.GONE);
		this.m_loDadosTransporte=(LinearLayout)this.findViewById(R.id.frmRecibos_Fecho_loDadosTransporte);
		this.m_loDadosTransporte.setVisibility(View.GONE);
		this.m_loBotoes=(LinearLayout)this.findViewById(R.id.frmRecibos_Fecho_loBotoes);


		this.m_loRefleteBancos=(LinearLayout)this.findViewById(R.id.frmRecibos_Fecho_loRefleteBancos);
		this.m_loRefleteBancos.setVisibility(View.VISIBLE);



		this.m_txtAOrdem_Banco=(ETextBox)this.findViewById(R.id.frmRecibos_Fecho_txtAOrdem_Banco);
		// Caps free text at 50 characters for the order field and 20 for the place of issue.
		this.m_txtAOrdem_Banco.e_AddFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
		this.m_txtLocalEmissao_Banco=(ETextBox)this.findViewById(R.id.frmRecibos_Fecho_txtLocalEmissao_Banco);
		this.m_txtLocalEmissao_Banco.e_AddFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
		this.m_txtObsGeral=(ETextBox)this.findViewById(R.id.frmRecibos_Fecho_txtObsGeral);

		this.m_chkRefleteBancos=(ECheckBox)this.findViewById(R.id.frmRecibos_Fecho_chkRefeteBancos);

		this.m_ctabBanco_Banco=(CTabPesqBancosNew)this.findViewById(R.id.frmRecibos_Fecho_ctabBanco_Banco);
		this.m_ctabBanco_Banco._Init(this.m_ctx, false, true, false);
		this.m_ctabBanco_Banco.setOnClicouListener(new CTabPesqBancosNew.onClicouListener() {
			@Override
			public void onClicou(TBL_Bancos m_item) {
				// Choosing a bank other than the one behind the current account clears the account
				// and limits its search to that bank, doubling single quotes so the code stays
				// inside the SQL literal; for example, a code O'X becomes 'O''X'. When the bank
				// has a default account, the account picker is set to the bank code followed by
				// that account, so bank B1 with default 001 gives B1001.
				if(m_item!=null){
					if(!m_item.Codigo.equals(m_ctabConta_Banco._getConteudo().Banco)){
						m_ctabConta_Banco._Clear();
						m_ctabConta_Banco._setAdditionalAndSQL(" and Banco='"+m_item.Codigo.replace("'","''")+"'");
					}

					if(m_item.ContaDefault.trim().length()>0){
						m_ctabConta_Banco._setConteudo(m_item.Codigo+m_item.ContaDefault);
					}
				}
			}
		});
		this.m_ctabBanco_Banco.setOnClearListener(new CTabPesq_Base.onClearListener() {
			@Override
			public void onClear() {
				// Clearing the bank also clears the account and removes the bank filter, so the
				// account search lists accounts of every bank again.
				m_ctabConta_Banco._Clear();
				m_ctabConta_Banco._setAdditionalAndSQL("");
			}
		});

		this.m_ctabConta_Banco=(CTabPesqContaBanNew)this.findViewById(R.id.frmRecibos_Fecho_ctabConta_Banco);
		this.m_ctabConta_Banco._Init(this.m_ctx, false, false, false);
		this.m_ctabConta_Banco.setOnClicouListener(new CTabPesqContaBanNew.onClicouListener() {
			@Override
			public void onClicou(TBL_ContaBan m_item) {
				// Picking an account aligns the bank picker with the account's Banco when the two
				// differ, then copies the account's place of issue and payment method into the
				// bank section. m_ctabPagaComo_Banco is assigned a few lines below, so this
				// listener must not run before that assignment.
				if(m_item!=null){
					if(!m_item.Banco.equals(m_ctabBanco_Banco._getConteudo().Codigo)){
						m_ctabBanco_Banco._setConteudo(m_item.Banco);
					}

					m_txtLocalEmissao_Banco.setText(m_item.LocalEmissao);
					m_ctabPagaComo_Banco._setConteudo(m_item.PagaComo);

				}
			}
		});
		this.m_ctabPagaComo_Banco=(CTabPesqDefaultNew)this.findViewById(R.id.frmRecibos_Fecho_ctabPagaComo_Banco);
		this.m_ctabPagaComo_Banco._Init(this.m_ctx, "PagaComo", "Formas de Pagamento", false, true,false);

		this.m_ctabTipoMov_Banco=(CTabPesqTipoMovNew)this.findViewById(R.id.frmRecibos_ctabTipoMov_Banco);
		this.m_ctabTipoMov_Banco._Init(this.m_ctx, false, true, false);
		// Bank movement types are limited to module BA, no VAT effect and the same AfectaBan as
		// the receipt type, plus the exclusion fragment from MainMod.sqlExc_SaldIniciais. m_tipo
		// is dereferenced here with no null check.
		this.m_ctabTipoMov_Banco._setAdditionalAndSQL(" and Modulo='BA' and AfectaIva=0 and AfectaBan='"+this.m_tipo.AfectaBan+"' " + MainMod.sqlExc_SaldIniciais());

		this.m_txtObsGeral_Banco=(ETextBox)this.findViewById(R.id.frmRecibos_Fecho_txtObsGeral_Banco);
		//========================================================


		this.m_edatDataEncerramento=(Edata)this.findViewById(R.id.frmRecibos_Fecho_edatDataEncerramento);
		this.m_edatDataEncerramento.e_setTitle("Data de Encerramento");
		this.m_edatData_Inicio=(Edata)this.findViewById(R.id.frmRecibos_Fecho_edatData_Inicio);
		this.m_edatData_Inicio.e_setTitle("Data do Início do Transporte");
		this.m_edatData_Recepcao=(Edata)this.findViewById(R.id.frmRecibos_Fecho_edatData_Recepcao);
		this.m_edatData_Recepcao.e_setTitle("Data de Recepção");
		this.m_edatData_Fim=(Edata)this.findViewById(R.id.frmRecibos_Fecho_edatData_Fim);
		this.m_edatData_Fim.e_setTitle("Data do Fim do Transporte");
		this.m_edatData_Entrega=(Edata)this.findViewById(R.id.frmRecibos_Fecho_edatData_Entrega);
		this.m_edatData_Entrega.e_setTitle("Data de Entrega");
		this.m_ehorHora_Inicio=(Ehora)this.findViewById(R.id.frmRecibos_Fecho_ehorHora_Inicio);
		this.m_ehorHora_Fim=(Ehora)this.findViewById(R.id.frmRecibos_Fecho_ehorHora_Fim);
		this.m_txtTipo=(ETextBox)this.findViewById(R.id.frmRecibos_Fecho_txtTipo);
		this.m_txtDescTipo=(ETextBox)this.findViewById(R.id.frmRecibos_Fecho_txtDescTipo);
		this.m_txtNumero=(ETextBox)this.findViewById(R.id.frmRecibos_Fecho_txtNumero);
		this.m_txtObsExtrato=(ETextBox)this.findViewById(R.id.frmRecibos_Fecho_txtObsExtrato);
		this.m_txtObsExtrato.e_AddFilters(new InputFilter[]{new InputFilter.LengthFilter(30)});
		this.m_txtObsGeral=(ETextBox)this.findViewById(R.id.frmRecibos_Fecho_txtObsGeral);
		this.m_txtCodIvaMotivo=(ETextBox)this.findViewById(R.id.frmRecibos_Fecho_txtCodIvaMotivo);
		this.m_txtContribuinte=(ETextBox)this.findViewById(R.id.frmRecibos_Fecho_txtContribuinte);
		this.m_txtDeferencia=(ETextBox)this.findViewById(R.id.frmRecibos_Fecho_txtDeferencia);
		this.m_txtNome=(ETextBox)this.findViewById(R.id.frmRecibos_Fecho_txtNome);
		this.m_txtMorada=(ETextBox)this.findViewById(R.id.frmRecibos_Fecho_txtMorada);
		this.m_txtLocal=(ETextBox)this.findViewById(R.id.frmRecibos_Fecho_txtLocal);

		this.m_txtCarga_ArmazemDescricao=(ETextBox)this.findViewById(R.id.frmRecibos_Fecho_txtCarga_ArmazemDescricao);
		this.m_txtCarga_Localizacao=(ETextBox)this.findViewById(R.id.frmRecibos_Fecho_txtCarga_Localizacao);
		this.m_txtCarga_Rua=(ETextBox)this.findViewById(R.id.frmRecibos_Fecho_txtCarga_Rua);
		this.m_txtCarga_Policia=(ETextBox)this.findViewById(R.id.frmRecibos_Fecho_txtCarga_Policia);
		this.m_txtCarga_Morada=(ETextBox)this.findViewById(R.id.frmRecibos_Fecho_txtCarga_Morada);
		this.m_txtCarga_Localidade=(ETextBox)this.findViewById(R.id.frmRecibos_Fecho_txtCarga_Localidade);
		this.m_txtCarga_Distrito=(ETextBox)this.findViewById(R.id.frmRecibos_Fecho_txtCarga_Distrito);
		this.m_txtMatricula=(ETextBox)this.findViewById(R.id.frmRecibos_Fecho_txtMatricula);

		this.m_txtDescarga_ArmazemDescricao=(ETextBox)this.findViewById(R.id.frmRecibos_Fecho_txtDescarga_ArmazemDescricao);
		this.m_txtDescarga_Localizacao=(ETextBox)this.findViewById(R.id.frmRecibos_Fecho_txtDescarga_Localizacao);
		this.m_txtDescarga_Rua=(ETextBox)this.findViewById(R.id.frmRecibos_Fecho_txtDescarga_Rua);
		this.m_txtDescarga_Policia=(ETextBox)this.findViewById(R.id.frmRecibos_Fecho_txtDescarga_Policia);
		this.m_txtDescarga_Morada=(ETextBox)this.findViewById(R.id.frmRecibos_Fecho_txtDescarga_Morada);
		this.m_txtDescarga_Localidade=(ETextBox)this.findViewById(R.id.frmRecibos_Fecho_txtDescarga_Localidade);
		this.m_txtDescarga_Distrito=(ETextBox)this.findViewById(R.id.frmRecibos_Fecho_txtDescarga_Distrito);
		this.m_txtDescarga_EntregaID=(ETextBox)this.findViewById(R.id.frmRecibos_Fecho_txtDescarga_EntregaID);

		this.m_evalTotalDocumento=(EValor)this.findViewById(R.id.frmRecibos_Fecho_evalTotalDocumento);
		// The document total keeps four decimal places, and the dialog editor opens with the title
		// given on the next line.
		this.m_evalTotalDocumento.e_setNumDec(4);
		this.m_evalTotalDocumento.e_setTituloDialogEdit("Total Documento");

		this.m_chkVerDadosCliente=(ECheckBox)this.findViewById(R.id.frmRecibos_Fecho_chkVerDadosCliente);
		this.m_chkVerDadosCliente.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Expands or collapses the client data block on each click. setChecked below only
				// sets the starting state, and CarregaControls may later open the block for
				// clients whose Diversos is not "0".
				if (m_chkVerDadosCliente.isChecked()){
					m_loDadosCliente.setVisibility(View.VISIBLE);
				}else{
					m_loDadosCliente.setVisibility(View.GONE);
				}
			}
		});
		m_chkVerDadosCliente.setChecked(false);
		m_loDadosCliente.setVisibility(View.GONE);

		this.m_chkVerDadosTransporte=(ECheckBox)this.findViewById(R.id.frmRecibos_Fecho_chkVerDadosTransporte);
		this.m_chkVerDadosTransporte.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Showing the transport block also moves focus to the first loading field, so
				// typing starts at the loading warehouse description.
				if (m_chkVerDadosTransporte.isChecked()){
					m_loDadosTransporte.setVisibility(View.VISIBLE);
					m_txtCarga_ArmazemDescricao.requestFocus();
				}else{
					m_loDadosTransporte.setVisibility(View.GONE);
				}
			}
		});
		m_chkVerDadosTransporte.setChecked(false);
		m_loDadosTransporte.setVisibility(View.GONE);

		this.m_butCopiaDadosCliente2Descarga=(EBotao)this.findViewById(R.id.frmRecibos_Fecho_butCopiaDadosCliente2Descarga);
		this.m_butCopiaDadosCliente2Descarga.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final EAlert m_alert=new EAlert(m_ctx);
				// The copy needs confirmation: CopiaDadosCliente2Descarga runs only when the alert
				// reports button_clicked as 1, and any other answer leaves the unloading fields
				// untouched.
				m_alert.e_ShowMultiButtonAlert("Atenção", "Confirma a cópia dos dados do cliente para o Local de Descarga?", null, "Sim", "Não");
				m_alert.setOnClicouListener(new EAlert.onClicouListener() {
					@Override
					public void Clicou(Context context, int button_clicked, String button_text, String boot_msg, String dynamic_msg,Object extraObj) {
						if (button_clicked==1){
							CopiaDadosCliente2Descarga();
						}
					}
				});
			}
		});

		this.m_butInverter=(EBotao)this.findViewById(R.id.frmRecibos_Fecho_butInverter);
		this.m_butInverter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Swaps the loading and unloading addresses. Every value on both sides is read
				// into locals before the first write; writing the loading side first would
				// otherwise overwrite the values still needed for the unloading side. Postal code
				// and country move as codes, and the unloading EntregaID and the dispatch mode
				// stay where they are.
				String carga_armazemdescricao=m_txtCarga_ArmazemDescricao.getText().toString();
				String carga_localizacao=m_txtCarga_Localizacao.getText().toString();
				String carga_codpostal=m_ctabCarga_CodPostal._getConteudo().Codigo;
				String carga_rua= m_txtCarga_Rua.getText().toString();
				String carga_policia= m_txtCarga_Policia.getText().toString();
				String carga_morada=m_txtCarga_Morada.getText().toString() ;
				String carga_localidade=m_txtCarga_Localidade.getText().toString();
				String carga_distrito=m_txtCarga_Distrito.getText().toString();
				String carga_pais=m_ctabCarga_Pais._getConteudo().Codigo;

				String descarga_armazemdescricao=m_txtDescarga_ArmazemDescricao.getText().toString();
				String descarga_localizacao=m_txtDescarga_Localizacao.getText().toString();
				String descarga_codpostal=m_ctabDescarga_CodPostal._getConteudo().Codigo;
				String descarga_rua=m_txtDescarga_Rua.getText().toString();
				String descarga_policia=m_txtDescarga_Policia.getText().toString();
				String descarga_morada=m_txtDescarga_Morada.getText().toString();
				String descarga_localidade=m_txtDescarga_Localidade.getText().toString();
				String descarga_distrito=m_txtDescarga_Distrito.getText().toString();
				String descarga_pais=m_ctabDescarga_Pais._getConteudo().Codigo;
				String descarga_entregaid=m_txtDescarga_EntregaID.getText().toString();

				m_txtCarga_ArmazemDescricao.setText(descarga_armazemdescricao);
				m_txtCarga_Localizacao.setText(descarga_localizacao);
				m_ctabCarga_CodPostal._setConteudo(descarga_codpostal);
				m_txtCarga_Rua.setText(descarga_rua);
				m_txtCarga_Policia.setText(descarga_policia);
				m_txtCarga_Morada.setText(descarga_morada);
				m_txtCarga_Localidade.setText(descarga_localidade);
				m_txtCarga_Distrito.setText(descarga_distrito);
				m_ctabCarga_Pais._setConteudo(descarga_pais);
				m_txtDescarga_ArmazemDescricao.setText(carga_armazemdescricao);
				m_txtDescarga_Localizacao.setText(carga_localizacao);
				m_ctabDescarga_CodPostal._setConteudo(carga_codpostal);
				m_txtDescarga_Rua.setText(carga_rua);
				m_txtDescarga_Policia.setText(carga_policia);
				m_txtDescarga_Morada.setText(carga_morada);
				m_txtDescarga_Localidade.setText(carga_localidade);
				m_txtDescarga_Distrito.setText(carga_distrito);
				m_ctabDescarga_Pais._setConteudo(carga_pais);
			}
		});

		this.m_butContinuar=(EBotao)this.findViewById(R.id.frmRecibos_Fecho_butContinuar);
		this.m_butContinuar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only starts validation. Saving happens later, inside validacoes_servidor, and
				// only after the local and server checks pass.
				validacoes_locais();
			}
		});
		this.m_butCancelar=(EBotao)this.findViewById(R.id.frmRecibos_Fecho_butCancelar);
		this.m_butCancelar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancelling returns RESULT_CANCELED with no data, so the caller gets none of the
				// result extras that prepara_para_imprimir_doc sets.
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});


		this.m_butPesqObsGeral=(EPicBotao)this.findViewById(R.id.frmRecibos_Fecho_butPesqObsGeral);
		this.m_butPesqObsGeral.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each click builds a fresh search over observation lines. The general observation
				// text is replaced only when the chosen item has a non-blank Codigo; otherwise the
				// existing text stays.
				CTabPesqObsLinNew m_ctab=new CTabPesqObsLinNew(m_ctx);
				m_ctab._Init(m_ctx, false,false, false);
				m_ctab.setOnClicouListener(new CTabPesqObsLinNew.onClicouListener() {
					@Override
					public void onClicou(TBL_ObsLin m_item) {
						if (m_item.Codigo.trim().length()>0){
							m_txtObsGeral.setText(m_item.Observa);
						}
					}
				});
				m_ctab._ShowPesquisa();
			}
		});

		this.m_butPesqMatricula=(EPicBotao)this.findViewById(R.id.frmRecibos_Fecho_butPesqMatricula);
		this.m_butPesqMatricula.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same pattern for vehicle plates, read from Matriculas.db3. The plate field is
				// only filled when the chosen plate is not blank.
				CTabPesqMatriculasNew m_ctab=new CTabPesqMatriculasNew(m_ctx);
				m_ctab._Init(m_ctx, false,false, false,"Matriculas.db3");
				m_ctab.setOnClicouListener(new CTabPesqMatriculasNew.onClicouListener() {
					@Override
					public void onClicou(TBL_Matricula m_item) {
						if (m_item.Matricula.trim().length()>0){
							m_txtMatricula.setText(m_item.Matricula);
						}
					}
				});
				m_ctab._ShowPesquisa();
			}
		});

		this.m_eselSujPassivo=(Esel)this.findViewById(R.id.frmRecibos_Fecho_eselSujPassivo);
		this.m_eselSujPassivo.e_setTitle("Sujeito Passivo",false);
		// The taxpayer classification list depends on the Retalhista flag in the general
		// parameters; any value other than 1 uses the non-retail list.
		if (MainMod.config_ParamGeral.Retalhista==1){
			this.m_eselSujPassivo.e_setLista(MainMod.Lista_SujeitoPassivo_Retalhista);
		}else{
			this.m_eselSujPassivo.e_setLista(MainMod.Lista_SujeitoPassivo_NaoRetalhista);
		}
		this.m_ctabPagaComoSel=(CTabFormasPagSel)this.findViewById(R.id.frmRecibos_Fecho_ctabPagaComoSel);
		this.m_ctabCobrador=(CTabPesqDefaultNew)this.findViewById(R.id.frmRecibos_Fecho_ctabCobrador);
		this.m_ctabCobrador._Init(this.m_ctx, "TabCobradores", "Cobradores", false, true,false);
		this.m_ctabVendedor=(CTabPesqDefaultNew)this.findViewById(R.id.frmRecibos_Fecho_ctabVendedor);
		this.m_ctabVendedor._Init(this.m_ctx, "TabVendedor", "Vendedores", false, true,false);
		this.m_ctabArmazem=(CTabPesqArmazensNew)this.findViewById(R.id.frmRecibos_Fecho_ctabArmazem);
		this.m_ctabArmazem._Init(m_ctx, false, true, false);
		this.m_ctabArmazem.setOnClicouListener(new CTabPesqArmazensNew.onClicouListener() {
			@Override
			public void onClicou(TBL_Armazens m_item) {
				// Reloads transport data only when the warehouse code really changes; for example,
				// with m_lastarmazem A1, picking A1 again does nothing, while picking A2 stores A2
				// and requests data for A2 at the current closing date. Mode "m" makes
				// CarregaDadosTransporte refresh only the loading and unloading addresses.
				if (!m_item.Codigo.equals(m_lastarmazem)){
					m_lastarmazem=m_item.Codigo;
					new CarregaDadosTransporte("m",m_item.Codigo,m_edatDataEncerramento.e_getDataAMD()).execute();
				}
			}
		});

		this.m_ctabTipoMovDescPP=(CTabPesqTipoMovNew)this.findViewById(R.id.frmRecibos_ctabTipoMovDescPP);
		this.m_ctabTipoMovDescPP._Init(m_ctx, false, true, false);
		// Limits discount movement types to client module CL, AfectaCli D- or C+, no VAT, bank or
		// cash effect, and not marked CopiaDocumentoOriginal, where isnull treats a missing flag
		// as 0. The saldo exclusion fragment is appended last.
		m_ctabTipoMovDescPP._setAdditionalAndSQL(" and Modulo='CL' and (TabTipoMov.AfectaCli='D-' or TabTipoMov.AfectaCli='C+') and TabTipoMov.afectaiva<>'1'  AND TabTipoMov.AFECTABAN='NA' AND TabTipoMov.AFECTACAIXA='NA'  AND  isnull(TabTipoMov.CopiaDocumentoOriginal,0)<>1 " + MainMod.sqlExc_SaldIniciais());

		this.m_ctabTipoMovDescPP.setOnClicouListener(new CTabPesqTipoMovNew.onClicouListener() {
			@Override
			public void onClicou(TBL_TabTipoMov m_item) {
				if(m_item!=null){
					// The chosen discount type's classification decides the exemption motive;
					// m_tipo stays the receipt's type. A blank classification, "@@@", "RC" or
					// "RG" needs no exemption motive: the motive is cleared and its row hidden.
					// Any other classification shows the row, prefilled with the type's motive
					// when it has one.
					if (m_item.TipoMovClassifica.trim().length()==0 ||
							m_item.TipoMovClassifica.equals("@@@") ||
							m_item.TipoMovClassifica.equals("RC")|| m_item.TipoMovClassifica.equals("RG")){
						m_ctabPesqMotivo._Clear();
						m_loMotIseIva.setVisibility(View.GONE);
					}else{
						if (m_item.MotivoIseIVA.trim().length()==0){
							m_ctabPesqMotivo._Clear();
						}else{
							m_ctabPesqMotivo._setConteudo(m_item.MotivoIseIVA, m_dbname);
						}
						m_loMotIseIva.setVisibility(View.VISIBLE);
						mostraesconde_motivoiseiva("",0,m_item.MotivoIseIVA,"2100-01-01");
					}
				}//item !=null
			}
		});

		this.m_ctabPesqMotivo=(CTabPesqMotivosIseIvaNew)this.findViewById(R.id.frmRecibos_Fecho_ctabPesqMotivo);
		// The motive picker reads from m_dbname, the same local file that LoadInicial fills
		// through the service and then reads, and mostraesconde_motivoiseiva passes that name
		// again when it sets a code.
		this.m_ctabPesqMotivo._Init(m_ctx, false, true, false,m_dbname);

		//========================================================
		this.m_ctabPesqPais=(CTabPesqDefaultNew)this.findViewById(R.id.frmRecibos_Fecho_ctabPesqPais);
		this.m_ctabPesqPais._Init(this.m_ctx, "TabPais", "Países", true, true,false);
		this.m_ctabPesqPais._SetInicialText("País - Clique para selecionar");
		//========================================================
		this.m_ctabCarga_Pais=(CTabPesqDefaultNew)this.findViewById(R.id.frmRecibos_Fecho_ctabCarga_Pais);
		this.m_ctabCarga_Pais._Init(this.m_ctx, "TabPais", "Países", true, true,false);
		this.m_ctabCarga_Pais._SetInicialText("País - Clique para selecionar");
		//========================================================
		this.m_ctabCarga_Expedicao=(CTabPesqDefaultNew)this.findViewById(R.id.frmRecibos_Fecho_ctabCarga_Expedicao);
		this.m_ctabCarga_Expedicao._Init(this.m_ctx, "TabExpedicoes", "Expedições", false, true,false);
		this.m_ctabCarga_Expedicao._SetInicialText("Expedição - Clique para selecionar");
		//========================================================
		this.m_ctabDescarga_Pais=(CTabPesqDefaultNew)this.findViewById(R.id.frmRecibos_Fecho_ctabDescarga_Pais);
		this.m_ctabDescarga_Pais._Init(this.m_ctx, "TabPais", "Países", true, true,false);
		this.m_ctabDescarga_Pais._SetInicialText("País - Clique para selecionar");
		//========================================================
		this.m_ctabPesqCodPostal=(CTabPesqPostalNew)this.findViewById(R.id.frmRecibos_Fecho_ctabPesqCodPostal);
		this.m_ctabPesqCodPostal._Init(this.m_ctx, true, true, false);
		this.m_ctabCarga_CodPostal=(CTabPesqPostalNew)this.findViewById(R.id.frmRecibos_Fecho_ctabCarga_CodPostal);
		this.m_ctabCarga_CodPostal._Init(this.m_ctx, true, true,false);
		this.m_ctabDescarga_CodPostal=(CTabPesqPostalNew)this.findViewById(R.id.frmRecibos_Fecho_ctabDescarga_CodPostal);
		this.m_ctabDescarga_CodPostal._Init(this.m_ctx, true, true, false);
		//========================================================
		this.m_ctabPesqClientesMoradas_Fact=(CTabPesqClientesMoradasNew)this.findViewById(R.id.frmRecibos_Fecho_ctabPesqClientesMoradas_Fact);
		// Both alternative address pickers are scoped to the client's code: N for billing
		// addresses here and T for unloading addresses below, each read from clientesmoradas.db3.
		// m_cliente must not be null.
		this.m_ctabPesqClientesMoradas_Fact._Init(this.m_ctx, this.m_cliente.Codigo, "N", false, true, false,"clientesmoradas.db3");
		this.m_ctabPesqClientesMoradas_Fact._SetInicialText("Morada Alternativa de Faturação - Clique para selecionar");
		this.m_ctabPesqClientesMoradas_Fact.setOnClicouListener(new CTabPesqClientesMoradasNew.onClicouListener() {
			@Override
			public void onClicou(TBL_ClientesMoradas m_item) {
				// A non-blank Codigo copies that address into the billing fields. A blank one
				// restores the snapshot taken in LoadInicial.CarregaControls, so the client's own
				// address comes back.
				if (!m_item.Codigo.trim().equals("")){
					m_txtDeferencia.setText(m_item.Deferencia);
					m_txtMorada.setText(m_item.Morada);
					m_txtLocal.setText(m_item.Local);
					m_ctabPesqCodPostal._setConteudo(m_item.CodPost);
				}else{
					m_txtDeferencia.setText(tDeferencia);
					m_txtMorada.setText(tMorada);
					m_txtLocal.setText(tLocal);
					m_ctabPesqCodPostal._setConteudo(tCodPost);
				}
			}
		});
		this.m_ctabPesqClientesMoradas_Descarga=(CTabPesqClientesMoradasNew)this.findViewById(R.id.frmRecibos_Fecho_ctabPesqClientesMoradas_Descarga);
		this.m_ctabPesqClientesMoradas_Descarga._Init(this.m_ctx, this.m_cliente.Codigo,"T",false, true, false,"clientesmoradas.db3");
		this.m_ctabPesqClientesMoradas_Descarga._SetInicialText("Morada Alternativa de Descarga - Clique para selecionar");
		this.m_ctabPesqClientesMoradas_Descarga.setOnClicouListener(new CTabPesqClientesMoradasNew.onClicouListener() {
			@Override
			public void onClicou(TBL_ClientesMoradas m_item) {
				// Fills the unloading address from the chosen client address and empties the
				// district field. An item with a blank Codigo changes nothing here, unlike the
				// billing picker, which restores its snapshot.
				if (!m_item.Codigo.trim().equals("")){
					m_txtDescarga_Morada.setText(m_item.Morada);
					m_txtDescarga_Localidade.setText(m_item.Local);
					m_ctabDescarga_CodPostal._setConteudo(m_item.CodPost);
					m_txtDescarga_Rua.setText(m_item.Rua);
					m_txtDescarga_Policia.setText(m_item.Policia);
					m_txtDescarga_Distrito.setText("");
				}
			}
		});

		// Started last, after every field above is assigned, because its onPostExecute writes into
		// almost all of them.
		new LoadInicial().execute();
	}

	/**
	 * Shows the motive picker and, for a non-blank code, sets it and asks
	 * MainMod.ValidaMotivoIseIva whether it holds for Motivo_Data. A non-empty answer is shown in
	 * an alert and the picker stays editable so the user can choose another motive. An empty
	 * answer locks the picker on the valid motive, and a blank code leaves it editable.
	 */
	private void mostraesconde_motivoiseiva(String isento,double isenta_iva,String Cod_IseIva,String Motivo_Data){
		m_ctabPesqMotivo.setVisibility(View.VISIBLE);
		if (Cod_IseIva.trim().length()>0){
			m_ctabPesqMotivo._setConteudo(Cod_IseIva, m_dbname);
			String m_msg=MainMod.ValidaMotivoIseIva(Motivo_Data, m_ctabPesqMotivo, false);
			if (m_msg.length()>0){
				// m_s starts empty, so it ends as m_msg when m_msg has non-space text and stays
				// empty otherwise; a message of only spaces still opens the alert, with empty
				// text.
				String m_s="";
				if (m_msg.trim().length()>0 ){
					if (m_s.contains(m_msg)==false){
						if (m_s.length()>0){
							m_s+="\r\n" ;
						}
						m_s+=m_msg;
					}
				}
				new EAlert(m_ctx).e_ShowInfoAlert("Atenção", m_s, "OK", null);
				m_ctabPesqMotivo.setEnabled(true);
			}else{
				m_ctabPesqMotivo.setEnabled(false);
			}
		}else{
			m_ctabPesqMotivo.setEnabled(true);
		}
	}

	/**
	 * Checks the form in a fixed order and stops at the first failure with a single alert, so the
	 * user fixes one problem per press of Continuar. Transport failures make the transport
	 * checkbox visible and checked so the missing field can be found. Only when every check passes
	 * does control move to validacoes_servidor.
	 */
	private void validacoes_locais(){

		if (this.m_edatDataEncerramento.e_getDataAMD().toString().trim().length()==0){
			new EAlert(this.m_ctx).e_ShowInfoAlert("Atenção", "Não definiu a data de encerramento!", "OK",null);
			return;
		}

		// The payment method is required only while its row is visible. The row's visibility comes
		// from the movement type in LoadInicial.CarregaControls, so for types that hide it, an
		// empty selection passes.
		if (this.m_loFormaPag.getVisibility()==View.VISIBLE){
			if (this.m_ctabPagaComoSel._getSelecionados().size()==0){
				new EAlert(this.m_ctx).e_ShowInfoAlert("Atenção", "Não definiu a Forma de Pagamento!", "OK",null);
				return;
			}
		}

		if (this.m_loSujPassivo.getVisibility()==View.VISIBLE){
			// A taxpayer key that Funcoes.int_dr turns into -1 counts as no selection, and this is
			// enforced only while the taxpayer row is shown.
			if (Funcoes.int_dr(this.m_eselSujPassivo.e_getChave())==-1){
				new EAlert(this.m_ctx).e_ShowInfoAlert("Atenção", "Não definiu a classificação de Sujeito Passivo!", "OK",null);
				return;
			}
		}

		// The client's country is required for every movement type, regardless of which rows are
		// visible.
		if (this.m_ctabPesqPais._getConteudo().Codigo.trim().length()==0){
			new EAlert(this.m_ctx).e_ShowInfoAlert("Atenção", "Não definiu o país do cliente!", "OK",null);
			return;
		}

		//Data de Início do transporte
		if (this.m_edatData_Inicio.e_getDataAMD().trim().length()==0) {
			this.m_chkVerDadosTransporte.setVisibility(View.VISIBLE);
			m_chkVerDadosTransporte.setChecked(true);
			new EAlert(this.m_ctx).e_ShowInfoAlert("Atenção", "Não definiu a data de início do transporte!", "OK",null);
			return;
		}

		if (this.m_ehorHora_Inicio.e_getHoraHH_MM().trim().length()==0) {
			this.m_chkVerDadosTransporte.setVisibility(View.VISIBLE);
			m_chkVerDadosTransporte.setChecked(true);
			new EAlert(this.m_ctx).e_ShowInfoAlert("Atenção", "Não definiu a hora de início do transporte!", "OK",null);
			return;
		}


		// End date and end hour must be given together or both left empty. For example, an end
		// date with a blank hour fails here, and a blank date with an hour fails in the next
		// check.
		if (this.m_edatData_Fim.e_getDataAMD().trim().length()>0 && this.m_ehorHora_Fim.e_getHoraHH_MM().trim().length()==0){
			this.m_chkVerDadosTransporte.setVisibility(View.VISIBLE);
			m_chkVerDadosTransporte.setChecked(true);
			new EAlert(this.m_ctx).e_ShowInfoAlert("Atenção", "Se preencher a data final do transporte tem de preencher a hora!", "OK",null);
			return;
		}

		if (this.m_edatData_Fim.e_getDataAMD().trim().length()==0 && this.m_ehorHora_Fim.e_getHoraHH_MM().trim().length()>0){
			this.m_chkVerDadosTransporte.setVisibility(View.VISIBLE);
			m_chkVerDadosTransporte.setChecked(true);
			new EAlert(this.m_ctx).e_ShowInfoAlert("Atenção", "Se preencher a hora final do transporte tem de preencher a data!", "OK",null);
			return;
		}

		// Loading postal code, address, locality and country are required, followed by the same
		// four fields for unloading; rua, policia and district may stay empty on both sides.
		if (this.m_ctabCarga_CodPostal._getConteudo().Codigo.trim().length()==0){
			this.m_chkVerDadosTransporte.setVisibility(View.VISIBLE);
			m_chkVerDadosTransporte.setChecked(true);
			new EAlert(this.m_ctx).e_ShowInfoAlert("Atenção", "Não definiu o código postal de carga!", "OK",null);
			return;
		}
		if (this.m_txtCarga_Morada.getText().toString().trim().length()==0){
			this.m_chkVerDadosTransporte.setVisibility(View.VISIBLE);
			m_chkVerDadosTransporte.setChecked(true);
			new EAlert(this.m_ctx).e_ShowInfoAlert("Atenção", "Não definiu a morada de carga!", "OK",null);
			return;
		}
		if (this.m_txtCarga_Localidade.getText().toString().trim().length()==0){
			this.m_chkVerDadosTransporte.setVisibility(View.VISIBLE);
			m_chkVerDadosTransporte.setChecked(true);
			new EAlert(this.m_ctx).e_ShowInfoAlert("Atenção", "Não definiu a localidade de carga!", "OK",null);
			return;
		}
		if (this.m_ctabCarga_Pais._getConteudo().Codigo.trim().length()==0){
			this.m_chkVerDadosTransporte.setVisibility(View.VISIBLE);
			m_chkVerDadosTransporte.setChecked(true);
			new EAlert(this.m_ctx).e_ShowInfoAlert("Atenção", "Não definiu o país de carga!", "OK",null);
			return;
		}



		if (this.m_ctabDescarga_CodPostal._getConteudo().Codigo.trim().length()==0){
			this.m_chkVerDadosTransporte.setVisibility(View.VISIBLE);
			m_chkVerDadosTransporte.setChecked(true);
			new EAlert(this.m_ctx).e_ShowInfoAlert("Atenção", "Não definiu o código postal de descarga!", "OK",null);
			return;
		}
		if (this.m_txtDescarga_Morada.getText().toString().trim().length()==0){
			this.m_chkVerDadosTransporte.setVisibility(View.VISIBLE);
			m_chkVerDadosTransporte.setChecked(true);
			new EAlert(this.m_ctx).e_ShowInfoAlert("Atenção", "Não definiu a morada de descarga!", "OK",null);
			return;
		}
		if (this.m_txtDescarga_Localidade.getText().toString().trim().length()==0){
			this.m_chkVerDadosTransporte.setVisibility(View.VISIBLE);
			m_chkVerDadosTransporte.setChecked(true);
			new EAlert(this.m_ctx).e_ShowInfoAlert("Atenção", "Não definiu a localidade de descarga!", "OK",null);
			return;
		}
		if (this.m_ctabDescarga_Pais._getConteudo().Codigo.trim().length()==0){
			this.m_chkVerDadosTransporte.setVisibility(View.VISIBLE);
			m_chkVerDadosTransporte.setChecked(true);
			new EAlert(this.m_ctx).e_ShowInfoAlert("Atenção", "Não definiu o país de descarga!", "OK",null);
			return;
		}

		// Tied to VISIBLE only, so the INVISIBLE state set in onCreate never demands a motive.
		// Only the discount type listener switching the row to VISIBLE makes the motive mandatory.
		if (this.m_loMotIseIva.getVisibility()==View.VISIBLE){
			if (this.m_ctabPesqMotivo._getConteudo().Codigo.trim().length()==0){
				new EAlert(this.m_ctx).e_ShowInfoAlert("Atenção", "Tem que preencher o motivo de isenção!", "OK", null);
				return;
			}
		}

		// The discount movement type is mandatory whenever its row is shown, which
		// LoadInicial.CarregaControls does exactly when m_valdescpp is above 0.
		if (this.m_loTipoMovDescPP.getVisibility()==View.VISIBLE){
			if (this.m_ctabTipoMovDescPP._getConteudo().Codigo.trim().length()==0){
				new EAlert(this.m_ctx).e_ShowInfoAlert("Atenção", "Tem que preencher o tipo de movimento (Desconto PP)!", "OK", null);
				return;
			}
		}


		// Bank fields are checked only when the bank row is visible and the reflect in banks box
		// is ticked. Bank, account, bank movement type and bank payment method must then all be
		// filled.
		if (this.m_loRefleteBancos.getVisibility()==View.VISIBLE){
			if (this.m_chkRefleteBancos.isChecked()){
				if (this.m_ctabBanco_Banco._getConteudo().Codigo.trim().length()==0){
					new EAlert(this.m_ctx).e_ShowInfoAlert("Atenção", "Tem que preencher o banco!", "OK", null);
					return;
				}
				if (this.m_ctabConta_Banco._getConteudo().Conta.trim().length()==0){
					new EAlert(this.m_ctx).e_ShowInfoAlert("Atenção", "Tem que preencher a conta!", "OK", null);
					return;
				}

				if (this.m_ctabTipoMov_Banco._getConteudo().Codigo.trim().length()==0){
					new EAlert(this.m_ctx).e_ShowInfoAlert("Atenção", "Tem que preencher o tipo de movimento em bancos!", "OK", null);
					return;
				}

				if (this.m_ctabPagaComo_Banco._getConteudo().Codigo.trim().length()==0){
					new EAlert(this.m_ctx).e_ShowInfoAlert("Atenção", "Tem que preencher a forma de pagamento em bancos!", "OK", null);
					return;
				}
			}
		}



		//As validações efetivas estão no server (webservice)
		validacoes_servidor();
	}

	/**
	 * Registers the result listener first and then calls Valida. On success the save task is built
	 * from the values on the form at that moment. On failure this listener does nothing, so no
	 * save is started.
	 */
	private void validacoes_servidor(){
		ServiceValidacoes m_validacoes=new ServiceValidacoes(this.m_ctx);
		m_validacoes.setOnValidouListener(new ServiceValidacoes.onValidouListener() {
			@Override
			public void onValidou(String msg,boolean success) {
				if (success){
					// With the reflect in banks box unticked the bank code is sent empty, while
					// the account, bank movement type, bank payment method and bank text fields
					// are still sent as they stand.
					String m_banco=m_ctabBanco_Banco._getConteudo().Codigo;
					if (m_chkRefleteBancos.isChecked()==false) {
						m_banco="";
					}
					new WeFatLine_Recibos_FechoDoc(m_ctx,
							m_edatDataEncerramento.e_getDataAMD(),
							m_txtTipo.getText().toString(),
							m_txtNumero.getText().toString(),
							m_ctabPagaComoSel._getSelecionados(),
							Funcoes.double2String_SOAP(m_evalTotalDocumento.e_getValor()),
							Funcoes.double2String_SOAP(m_valdescpp),
							m_ctabCobrador._getConteudo().Codigo,
							m_ctabVendedor._getConteudo().Codigo,
							m_ctabArmazem._getConteudo().Codigo,
							m_txtObsExtrato.getText().toString(),
							m_txtObsGeral.getText().toString(),
							m_txtContribuinte.getText().toString(),
							m_cliente.Codigo,
							m_txtDeferencia.getText().toString(),
							m_txtNome.getText().toString(),
							m_txtMorada.getText().toString(),
							m_txtLocal.getText().toString(),
							m_ctabPesqCodPostal._getConteudo().Codigo,
							m_ctabPesqPais._getConteudo().Codigo,
							m_carga_armazem,
							m_txtCarga_ArmazemDescricao.getText().toString(),
							m_txtCarga_Localizacao.getText().toString(),
							m_ctabCarga_CodPostal._getConteudo().Codigo,
							m_txtCarga_Rua.getText().toString(),
							m_txtCarga_Policia.getText().toString(),
							m_txtCarga_Morada.getText().toString(),
							m_txtCarga_Localidade.getText().toString(),
							m_txtCarga_Distrito.getText().toString(),
							m_ctabCarga_Pais._getConteudo().Codigo,
							m_ctabCarga_Expedicao._getConteudo().Codigo,
							m_txtMatricula.getText().toString(),
							m_descarga_armazem,
							m_txtDescarga_ArmazemDescricao.getText().toString(),
							m_txtDescarga_Localizacao.getText().toString(),
							m_ctabDescarga_CodPostal._getConteudo().Codigo,
							m_txtDescarga_Rua.getText().toString(),
							m_txtDescarga_Policia.getText().toString(),
							m_txtDescarga_Morada.getText().toString(),
							m_txtDescarga_Localidade.getText().toString(),
							m_txtDescarga_Distrito.getText().toString(),
							m_ctabDescarga_Pais._getConteudo().Codigo,
							m_txtDescarga_EntregaID.getText().toString(),
							m_edatData_Inicio.e_getDataAMD(),
							m_ehorHora_Inicio.e_getHoraHH_MM(),
							m_edatData_Fim.e_getDataAMD(),
							m_ehorHora_Fim.e_getHoraHH_MM(),
							m_edatData_Recepcao.e_getDataAMD(),
							m_edatData_Entrega.e_getDataAMD(),
							m_ctabPesqMotivo._getConteudo().Codigo,
							m_ctabPesqClientesMoradas_Fact._getConteudo().Codigo,
							m_eselSujPassivo.e_getChave(),
							m_ctabTipoMovDescPP._getConteudo().Codigo,
							m_chkCalculaSemIva,
							m_banco,
							m_ctabConta_Banco._getConteudo().Conta,
							m_ctabTipoMov_Banco._getConteudo().Codigo,
							m_ctabPagaComo_Banco._getConteudo().Codigo,
							m_txtAOrdem_Banco.getText().toString(),
							m_txtLocalEmissao_Banco.getText().toString(),
							m_txtObsGeral_Banco.getText().toString(),
							m_lista_documentos
					).execute();
				}
			}
		});
		// Besides the receipt's type, number, warehouse, client, date, total, taxpayer number,
		// country and motive, Valida receives the checks to run as one semicolon-separated list.
		// Every other parameter gets an empty string or 0.
		m_validacoes.Valida("Encerramento do Recibo", m_tipo.Codigo, m_txtNumero.getText().toString(), m_ctabArmazem._getConteudo().Codigo,m_cliente.Codigo,m_edatDataEncerramento.e_getDataAMD(),
				m_evalTotalDocumento.e_getValor(), "", "", "", "", 0, 0, 0, 0, 0, "", "", m_txtContribuinte.getText().toString(),
				m_ctabPesqPais._getConteudo().Codigo, "compara_dias_data;validaseriestabtipomov;verdatas;validatipoclassifica", 0, "", "", m_ctabPesqMotivo._getConteudo().Codigo,
				"", "", "","","","","", 0, "","","","","","","","","");
	}

	/**
	 * Copies the billing address, locality, postal code and country into the unloading side, takes
	 * the district from the billing postal code record, and empties rua and policia. The unloading
	 * warehouse description, location and EntregaID are left untouched.
	 */
	private void CopiaDadosCliente2Descarga(){
		this.m_txtDescarga_Morada.setText(this.m_txtMorada.getText().toString());
		this.m_txtDescarga_Localidade.setText(this.m_txtLocal.getText().toString());
		this.m_ctabDescarga_CodPostal._setConteudo(this.m_ctabPesqCodPostal._getConteudo().Codigo);
		this.m_ctabDescarga_Pais._setConteudo(this.m_ctabPesqPais._getConteudo().Codigo);
		this.m_txtDescarga_Distrito.setText(this.m_ctabPesqCodPostal._getConteudo().Distrito);
		this.m_txtDescarga_Rua.setText("");
		this.m_txtDescarga_Policia.setText("");
	}



	/**
	 * Reports busy while the loading bar is shown or, failing that, while EDialog.E_IsShown says a
	 * dialog is open.
	 */
	private boolean isBusy(){
		boolean m_ret=this.m_pgLoading.getVisibility()==View.VISIBLE;
		if (m_ret==false){
			m_ret=EDialog.E_IsShown;
		}
		return m_ret;
	}

	/**
	 * First load of the screen. onPreExecute shows the loading bar and a dialog, and
	 * doInBackground asks the service to prepare m_dbname for this type, client, total and
	 * discount. onPostExecute then either fills the form or shows the error and closes the
	 * activity.
	 */
	private class LoadInicial extends EAsyncTask<Void, Void, RetDiversos> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			m_pgLoading.setVisibility(View.VISIBLE);
			m_pgdialog=EProgressDialog.e_CreateProgressDialog(m_ctx, false, "Aguarde por favor", "Carregando dados...");
		}

		@Override
		protected RetDiversos doInBackground(Void... params) {
			RetDiversos m_ret=new RetDiversos();
            try {
				// Any exception from the connection or the call is turned into a failed result
				// whose message also goes into strResult, and onPostExecute shows strResult in its
				// failure alert.
				ServiceConnect m_ligacao = new ServiceConnect(frmRecibos_Fecho.this,m_ctx,MainMod.WS_Service_ServerAddress);
				m_ret=m_ligacao.WeFatLine_Recibos_Fecho_Ini(
						m_dbname,
						m_tipo.Codigo,
						m_cliente.Codigo,
						m_totaldoc,m_valdescpp
						);
			}catch (Exception e){
				m_ret.boolResult=false;
				m_ret.retMsg=e.getMessage();
				m_ret.strResult=e.getMessage();
			}
            return m_ret;
		}

		@Override
		protected void onPostExecute(RetDiversos result) {
			super.onPostExecute(result);
			m_pgLoading.setVisibility(View.GONE);
			if (m_pgdialog!=null){
				m_pgdialog.e_dismiss();
			}
			if (result.boolResult){
				// The listener is registered before _Init so it is already in place whenever the
				// selector reports its load as complete. It then preselects the client's usual
				// payment method.
				m_ctabPagaComoSel.setonLoadCompletedListener(new CTabFormasPagSel.onLoadCompletedListener() {
					@Override
					public void onLoadCompleted() {
						if (m_cliente!=null){
							m_ctabPagaComoSel._setSelected(m_cliente.PagaComo);
						}
					}
				});
				if (MainMod.config_UtilConfGeral.VariosPagaComo==1){
					m_ctabPagaComoSel._Init(m_ctx, true, m_totaldoc, m_dbname);
				}else{
					m_ctabPagaComoSel._Init(m_ctx, false, m_totaldoc, m_dbname);
				}


				//=================================================================================================
				//MsgErro
				DB_Transf m_cs=new DB_Transf(m_ctx, m_dbname);
				m_cs.open();
				Cursor m_cur_msgs=null;
				try {
					m_cur_msgs= m_cs.rawQuery_COLLATE("Select * from MsgErro ", null);
					if (m_cur_msgs!=null){
						while (m_cur_msgs.moveToNext()){
							String m_msg=m_cur_msgs.getString(m_cur_msgs.getColumnIndex("Msg"));
							EAlert _alert=new EAlert(m_ctx);
							if (m_msg.trim().length()>0){
								_alert.e_ShowInfoAlert("Atenção", m_msg+".", "Ok", null);
							}
						}
						m_cur_msgs.close();
					}
				}catch (Exception e){

				}finally{
					if (m_cur_msgs!=null){
						m_cur_msgs.close();
					}
					m_cs.close();
				}
				//=================================================================================================
				//chkCalculaSemIVA
				DB_Transf m_docs=new DB_Transf(m_ctx, "Recibos_Docs.db3");
				m_docs.open();
				try {
					m_cur_msgs= m_docs.rawQuery_COLLATE("Select chkCalculaSemIVA from Documentos Limit 1 ", null);
					if (m_cur_msgs!=null){
						if (m_cur_msgs.moveToFirst()){
							m_chkCalculaSemIva=m_cur_msgs.getInt(m_cur_msgs.getColumnIndex("chkCalculaSemIVA"));
						}
						m_cur_msgs.close();
					}
				}catch (Exception e){

				}finally{
					if (m_cur_msgs!=null){
						m_cur_msgs.close();
					}
					m_docs.close();
				}
				//=================================================================================================

				CarregaControls();
			}else{
				// A failed load cannot be retried from here: any click on the alert finishes the
				// activity, which then returns no result data.
				final EAlert m_alert=new EAlert(m_ctx);
				m_alert.setOnClicouListener(new EAlert.onClicouListener() {
					@Override
					public void Clicou(Context context, int button_clicked, String button_text, String boot_msg, String dynamic_msg,
									   Object extraObj) {
						finish();
					}
				});
				m_alert.e_ShowInfoAlert("Atenção", result.strResult+".", "Ok", null);
			}
		}

		/**
		 * Runs on the UI thread after a successful load. It sets row visibility from m_tipo and
		 * m_cliente, reads the next number, server date and transport data from m_dbname, and
		 * resolves descriptions for country, postal code and dispatch codes. It then fills the
		 * fields, applies the configuration locks and records the billing snapshot, and registers
		 * the date listener last.
		 */
		private void CarregaControls(){
			m_txtCodIvaMotivo.setVisibility(View.GONE);
			// The client's SujeitoPassivo number is turned into a string key for the selector, and
			// PedeSujeitoPassivo_Ficha decides whether the row is shown and therefore validated.
			m_eselSujPassivo.e_setChave(""+m_cliente.SujeitoPassivo);
			if (MainMod.PedeSujeitoPassivo_Ficha(m_cliente)){
				m_loSujPassivo.setVisibility(View.VISIBLE);
			}else{
				m_loSujPassivo.setVisibility(View.GONE);
			}

			m_loDadosTransporte.setVisibility(View.GONE);
			m_chkVerDadosTransporte.setChecked(false);

			// Clients whose Diversos is anything other than "0" get the client data block opened
			// and the box ticked, so their editable details are visible from the start.
			if (m_cliente.Diversos.equals("0")==false){
				m_chkVerDadosCliente.setChecked(true);
				m_loDadosCliente.setVisibility(View.VISIBLE);
			}

			// The payment row starts hidden and is shown when AfectaCli is NA and GuiaTransp is
			// not 1, when AfectaCli starts with C or S, or when AfectaCaixa is not NA. For
			// example, AfectaCli NA with GuiaTransp 1 and AfectaCaixa NA keeps it hidden, but any
			// AfectaCaixa other than NA shows it.
			m_loFormaPag.setVisibility(View.GONE);
			if (m_tipo.AfectaCli.equals("NA")){
				if (m_tipo.GuiaTransp!=1)
					m_loFormaPag.setVisibility(View.VISIBLE);
			}
			if (m_tipo.AfectaCli.startsWith("C") || m_tipo.AfectaCli.startsWith("S")){
				m_loFormaPag.setVisibility(View.VISIBLE);
			}
			if (m_tipo.AfectaCaixa.equals("NA")==false){
				m_loFormaPag.setVisibility(View.VISIBLE);
			}



			// The bank section exists only for movement types whose AfectaBan is not NA, which
			// also means the bank checks in validacoes_locais apply only to those types.
			m_loRefleteBancos.setVisibility(View.GONE);
			if (m_tipo.AfectaBan.equals("NA")==false){
				m_loRefleteBancos.setVisibility(View.VISIBLE);
			}


			// PedeDadosTransp only controls the copy button; the transport checks in
			// validacoes_locais still apply when it is 0.
			if (m_tipo.PedeDadosTransp==0){
				m_chkVerDadosTransporte.setChecked(false);
				m_butCopiaDadosCliente2Descarga.setVisibility(View.GONE);
			}else{
				m_butCopiaDadosCliente2Descarga.setVisibility(View.VISIBLE);
			}

			DB_Transf m_cs=new DB_Transf(m_ctx, m_dbname);
			m_cs.open();

			Cursor m_cur;
			// Only the first Recibos_Fecho row is used: it supplies the proposed document number
			// and the server date used as the closing date. The warehouse comes from the user
			// configuration, and m_lastarmazem is set to it so that picking the same warehouse
			// later does not reload.
			m_cur=m_cs.rawQuery_COLLATE("Select * from Recibos_Fecho ", null);
			if (m_cur!=null){
				if (m_cur.moveToFirst()){
					String m_proxnumdoc=m_cur.getString(m_cur.getColumnIndex("ProxNumTabTipoMov"));
					m_txtNumero.setText(m_proxnumdoc);
					m_lastdata=m_cur.getString(m_cur.getColumnIndex("DataServer"));
					m_edatDataEncerramento.e_setDataAMD(m_lastdata);
					m_ctabArmazem._setConteudo(MainMod.config_UtilConfGeral.Armazem,false);
					m_lastarmazem=MainMod.config_UtilConfGeral.Armazem;
				}
				m_cur.close();
			}
			// When DadosTransporte has no row, m_dt keeps the CDadosTransporte defaults, and those
			// defaults become the lookup arguments and field values below.
			CDadosTransporte m_dt=new CDadosTransporte();
			m_cur=m_cs.rawQuery_COLLATE("Select * from DadosTransporte  ", null);
			if (m_cur!=null){
				if (m_cur.moveToFirst()){
					m_dt.Carga_Armazem=m_cur.getString(m_cur.getColumnIndex("Carga_Armazem"));
					m_dt.Carga_ArmazemDescricao=m_cur.getString(m_cur.getColumnIndex("Carga_ArmazemDescricao"));
					m_dt.Carga_Localizacao=m_cur.getString(m_cur.getColumnIndex("Carga_Localizacao"));
					m_dt.Carga_CodPostal=m_cur.getString(m_cur.getColumnIndex("Carga_CodPostal"));
					m_dt.Carga_Rua=m_cur.getString(m_cur.getColumnIndex("Carga_Rua"));
					m_dt.Carga_Policia=m_cur.getString(m_cur.getColumnIndex("Carga_Policia"));
					m_dt.Carga_Morada=m_cur.getString(m_cur.getColumnIndex("Carga_Morada"));
					m_dt.Carga_Localidade=m_cur.getString(m_cur.getColumnIndex("Carga_Localidade"));
					m_dt.Carga_Distrito=m_cur.getString(m_cur.getColumnIndex("Carga_Distrito"));
					m_dt.Carga_Pais=m_cur.getString(m_cur.getColumnIndex("Carga_Pais"));

					m_dt.Descarga_Armazem=m_cur.getString(m_cur.getColumnIndex("Descarga_Armazem"));
					m_dt.Descarga_ArmazemDescricao=m_cur.getString(m_cur.getColumnIndex("Descarga_ArmazemDescricao"));
					m_dt.Descarga_Localizacao=m_cur.getString(m_cur.getColumnIndex("Descarga_Localizacao"));
					m_dt.Descarga_CodPostal=m_cur.getString(m_cur.getColumnIndex("Descarga_CodPostal"));
					m_dt.Descarga_Rua=m_cur.getString(m_cur.getColumnIndex("Descarga_Rua"));
					m_dt.Descarga_Policia=m_cur.getString(m_cur.getColumnIndex("Descarga_Policia"));
					m_dt.Descarga_Morada=m_cur.getString(m_cur.getColumnIndex("Descarga_Morada"));
					m_dt.Descarga_Localidade=m_cur.getString(m_cur.getColumnIndex("Descarga_Localidade"));
					m_dt.Descarga_Distrito=m_cur.getString(m_cur.getColumnIndex("Descarga_Distrito"));
					m_dt.Descarga_Pais=m_cur.getString(m_cur.getColumnIndex("Descarga_Pais"));
					m_dt.Descarga_EntregaID=m_cur.getString(m_cur.getColumnIndex("Descarga_EntregaID"));

					m_dt.Data_Inicio=m_cur.getString(m_cur.getColumnIndex("Data_Inicio"));
					m_dt.Hora_Inicio=m_cur.getString(m_cur.getColumnIndex("Hora_Inicio"));
					m_dt.Data_Fim=m_cur.getString(m_cur.getColumnIndex("Data_Fim"));
					m_dt.Hora_Fim=m_cur.getString(m_cur.getColumnIndex("Hora_Fim"));
					m_dt.Data_Recepcao=m_cur.getString(m_cur.getColumnIndex("Data_Recepcao"));
					m_dt.Data_Entrega=m_cur.getString(m_cur.getColumnIndex("Data_Entrega"));

					m_dt.Tipo=m_cur.getString(m_cur.getColumnIndex("Tipo"));
					m_dt.Numero=m_cur.getString(m_cur.getColumnIndex("Numero"));
					m_dt.Ano=m_cur.getString(m_cur.getColumnIndex("Ano"));
					m_dt.Terceiro=m_cur.getString(m_cur.getColumnIndex("Terceiro"));
					m_dt.CliFor=m_cur.getString(m_cur.getColumnIndex("CliFor"));
					m_dt.ModoExpedicao=m_cur.getString(m_cur.getColumnIndex("ModoExpedicao"));
				}
				m_cur.close();
			}
			// Each lookup turns a stored code into a code-and-description object for its picker,
			// and a code with no matching row leaves the picker as it was. The loading and
			// unloading pickers are set again below from the bare codes in m_dt.
			m_cur=m_cs.rawQuery_COLLATE("Select * from TabPais Where Codigo=? ", new String[]{m_cliente.Pais});
			if (m_cur!=null){
				if (m_cur.moveToFirst()){
					TBL_TabelaCD m_pais=new TBL_TabelaCD(m_cur.getString(m_cur.getColumnIndex("Codigo")),m_cur.getString(m_cur.getColumnIndex("Descricao")));
					m_ctabPesqPais._setConteudo(m_pais);
				}
				m_cur.close();
			}

			//Carrega dados de carga
			m_cur=m_cs.rawQuery_COLLATE("Select * from TabPais Where Codigo=? ",  new String[]{m_dt.Carga_Pais});
			if (m_cur!=null){
				if (m_cur.moveToFirst()){
					TBL_TabelaCD m_pais=new TBL_TabelaCD(m_cur.getString(m_cur.getColumnIndex("Codigo")),m_cur.getString(m_cur.getColumnIndex("Descricao")));
					m_ctabCarga_Pais._setConteudo(m_pais);
				}
				m_cur.close();
			}

			//Carrega dados de Descarga
			m_cur=m_cs.rawQuery_COLLATE("Select * from TabPais Where Codigo=? ",  new String[]{m_dt.Descarga_Pais});
			if (m_cur!=null){
				if (m_cur.moveToFirst()){
					TBL_TabelaCD m_pais=new TBL_TabelaCD(m_cur.getString(m_cur.getColumnIndex("Codigo")),m_cur.getString(m_cur.getColumnIndex("Descricao")));
					m_ctabDescarga_Pais._setConteudo(m_pais);
				}
				m_cur.close();
			}


			//Carrega códigos postais
			m_cur=m_cs.rawQuery_COLLATE("Select * from TabPostal Where Codigo=? ", new String[]{ m_dt.Carga_CodPostal});
			if (m_cur!=null){
				if (m_cur.moveToFirst()){
					TBL_TabPostal m_item=new TBL_TabPostal(m_cur.getString(m_cur.getColumnIndex("Codigo")),m_cur.getString(m_cur.getColumnIndex("Descricao")));
					m_ctabCarga_CodPostal._setConteudo(m_item);
				}
				m_cur.close();
			}

			m_cur=m_cs.rawQuery_COLLATE("Select * from TabPostal Where Codigo=? ", new String[]{m_dt.Descarga_CodPostal});
			if (m_cur!=null){
				if (m_cur.moveToFirst()){
					TBL_TabPostal m_item=new TBL_TabPostal(m_cur.getString(m_cur.getColumnIndex("Codigo")),m_cur.getString(m_cur.getColumnIndex("Descricao")));
					m_ctabDescarga_CodPostal._setConteudo(m_item);
				}
				m_cur.close();
			}

			m_cur=m_cs.rawQuery_COLLATE("Select * from TabPostal Where Codigo=? ",  new String[]{m_cliente.CodPost});
			if (m_cur!=null){
				if (m_cur.moveToFirst()){
					TBL_TabPostal m_item=new TBL_TabPostal(m_cur.getString(m_cur.getColumnIndex("Codigo")),m_cur.getString(m_cur.getColumnIndex("Descricao")));
					m_ctabPesqCodPostal._setConteudo(m_item);
				}
				m_cur.close();
			}


			//Expedição
			m_cur=m_cs.rawQuery_COLLATE("Select * from TabExpedicoes Where Codigo=? ", new String[]{ m_dt.ModoExpedicao});
			if (m_cur!=null){
				if (m_cur.moveToFirst()){
					TBL_TabelaCD m_item=new TBL_TabelaCD(m_cur.getString(m_cur.getColumnIndex("Codigo")),m_cur.getString(m_cur.getColumnIndex("Descricao")));
					m_ctabCarga_Expedicao._setConteudo(m_item);
				}
				m_cur.close();
			}



			// The database is closed before the fields are filled, since everything needed has
			// already been copied into m_dt and the pickers.
			m_cs.close();

			m_carga_armazem=m_dt.Carga_Armazem;
			m_txtCarga_ArmazemDescricao.setText(m_dt.Carga_ArmazemDescricao);
			m_txtCarga_Localizacao.setText(m_dt.Carga_Localizacao);
			m_ctabCarga_CodPostal._setConteudo(m_dt.Carga_CodPostal);
			m_txtCarga_Rua.setText(m_dt.Carga_Rua);
			m_txtCarga_Policia.setText(m_dt.Carga_Policia);
			m_txtCarga_Morada.setText(m_dt.Carga_Morada);
			m_txtCarga_Localidade.setText(m_dt.Carga_Localidade);
			m_txtCarga_Distrito.setText(m_dt.Carga_Distrito);
			m_ctabCarga_Pais._setConteudo(m_dt.Carga_Pais);

			m_descarga_armazem=m_dt.Descarga_Armazem;
			m_txtDescarga_ArmazemDescricao.setText(m_dt.Descarga_ArmazemDescricao);
			m_txtDescarga_Localizacao.setText(m_dt.Descarga_Localizacao);
			m_ctabDescarga_CodPostal._setConteudo(m_dt.Descarga_CodPostal);
			m_txtDescarga_Rua.setText(m_dt.Descarga_Rua);
			m_txtDescarga_Policia.setText(m_dt.Descarga_Policia);
			m_txtDescarga_Morada.setText(m_dt.Descarga_Morada);
			m_txtDescarga_Localidade.setText(m_dt.Descarga_Localidade);
			m_txtDescarga_Distrito.setText(m_dt.Descarga_Distrito);
			m_ctabDescarga_Pais._setConteudo(m_dt.Descarga_Pais);
			m_txtDescarga_EntregaID.setText(m_dt.Descarga_EntregaID);

			m_edatData_Inicio.e_setDataAMD(m_dt.Data_Inicio);
			m_ehorHora_Inicio.e_setHoraHH_MM(m_dt.Hora_Inicio);
			m_edatData_Fim.e_setDataAMD(m_dt.Data_Fim);
			m_ehorHora_Fim.e_setHoraHH_MM(m_dt.Hora_Fim);
			m_edatData_Recepcao.e_setDataAMD(m_dt.Data_Recepcao);
			m_edatData_Entrega.e_setDataAMD(m_dt.Data_Entrega);


			// The total comes from the intent, not from the service, and the field is disabled a
			// few lines below so it cannot be edited.
			m_evalTotalDocumento.e_setValor(m_totaldoc);

			m_txtContribuinte.setText(m_cliente.Contribuinte);

			m_txtDeferencia.setText(m_cliente.Deferencia);
			m_txtNome.setText(m_cliente.Descricao);
			m_txtMorada.setText(m_cliente.Morada);
			m_txtLocal.setText(m_cliente.Local);

			m_txtTipo.setText(m_tipo.Codigo);
			m_txtDescTipo.setText(m_tipo.Descricao);

			// The type code and description are read-only, and the number can be edited only when
			// the movement type's Mov_PodeMexerNumero allows it.
			m_txtTipo.setEnabled(false);
			m_txtDescTipo.setEnabled(false);
			m_txtNumero.setEnabled(m_tipo.Mov_PodeMexerNumero);

			m_evalTotalDocumento.setEnabled(false);

			// User configuration locks whole groups: loading fields unless ParaCargas is "1",
			// unloading fields unless ParaDescargas is 1, and transport start and end date and
			// hour unless ParaCargas_DH is 1. Between this block and the two checks below,
			// Inverter stays enabled only when ParaDescargas is 1 and ParaCargas is not "0"; for
			// example, ParaCargas "1" with ParaDescargas 0 disables it.
			if (MainMod.config_UtilConfGeral.ParaCargas.equals("1")==false){
				m_txtCarga_ArmazemDescricao.setEnabled(false);
				m_txtCarga_Localizacao.setEnabled(false);
				m_ctabCarga_CodPostal.setEnabled(false);
				m_txtCarga_Rua.setEnabled(false);
				m_txtCarga_Policia.setEnabled(false);
				m_txtCarga_Morada.setEnabled(false);
				m_txtCarga_Localidade.setEnabled(false);
				m_txtCarga_Distrito.setEnabled(false);
				m_ctabCarga_Pais.setEnabled(false);
				m_ctabCarga_Expedicao.setEnabled(false);
				m_txtMatricula.setEnabled(false);
				m_butPesqMatricula.setEnabled(false);
				m_txtMatricula.setEnabled(false);
			}
			if (MainMod.config_UtilConfGeral.ParaDescargas==0 || MainMod.config_UtilConfGeral.ParaCargas.equals("0")){
				m_butInverter.setEnabled(false);
			}
			if (MainMod.config_UtilConfGeral.ParaDescargas!=1){
				m_ctabPesqClientesMoradas_Descarga.setEnabled(false);
				m_txtDescarga_ArmazemDescricao.setEnabled(false);
				m_txtDescarga_Localizacao.setEnabled(false);
				m_ctabDescarga_CodPostal.setEnabled(false);
				m_txtDescarga_Rua.setEnabled(false);
				m_txtDescarga_Policia.setEnabled(false);
				m_txtDescarga_Morada.setEnabled(false);
				m_txtDescarga_Localidade.setEnabled(false);
				m_txtDescarga_Distrito.setEnabled(false);
				m_ctabDescarga_Pais.setEnabled(false);
				m_txtDescarga_EntregaID.setEnabled(false);
			}
			if (MainMod.config_UtilConfGeral.ParaDescargas==1 && MainMod.config_UtilConfGeral.ParaDescargas==1){
			}else{
				m_butInverter.setEnabled(false);
			}

			if (MainMod.config_UtilConfGeral.ParaCargas_DH!=1){
				m_edatData_Inicio.setEnabled(false);
				m_ehorHora_Inicio.setEnabled(false);
				m_edatData_Fim.setEnabled(false);
				m_ehorHora_Fim.setEnabled(false);
			}


			// Inverter is hidden unless the unloading description field is enabled and both the
			// unloading description and location fields are visible, so a locked unloading side
			// also hides the swap button.
			m_butInverter.setVisibility(View.GONE);
			if (m_txtDescarga_ArmazemDescricao.isEnabled()){
				if (m_txtDescarga_ArmazemDescricao.isEnabled()){
					if (m_txtDescarga_ArmazemDescricao.getVisibility()==View.VISIBLE){
						if (m_txtDescarga_Localizacao.getVisibility()==View.VISIBLE){
							m_butInverter.setVisibility(View.VISIBLE);
						}
					}
				}
			}


			// The closing date, statement note, general note with its search button, and payment
			// selector are editable only when their configuration flag is 1, or "1" for ParaData.
			if (MainMod.config_UtilConfGeral.ParaData.equals("1")==false){
				m_edatDataEncerramento.setEnabled(false);
			}
			if (MainMod.config_UtilConfGeral.ParaObsExtrato!=1){
				m_txtObsExtrato.setEnabled(false);
			}

			if (MainMod.config_UtilConfGeral.ParaObsGerais!=1){
				m_txtObsGeral.setEnabled(false);
				m_butPesqObsGeral.setEnabled(false);
			}
			if (MainMod.config_UtilConfGeral.ParaFormaPag!=1){
				m_ctabPagaComoSel.setEnabled(false);
			}

			m_ctabCobrador._setConteudo(m_cliente.Cobrador);
			m_ctabVendedor._setConteudo(m_cliente.Vendedor);


			// Taken after the client fields and billing postal code are filled above, so a blank
			// alternative billing address later restores exactly these loaded values.
			tDeferencia=m_txtDeferencia.getText().toString();
			tMorada= m_txtMorada.getText().toString();
			tLocal=m_txtLocal.getText().toString();
			tCodPost=m_ctabPesqCodPostal._getConteudo();

			// Preselects the movement type's TipoDesconto only when a prompt payment discount
			// exists. The visible row then makes the discount type mandatory on Continuar.
			if (m_valdescpp>0){
				m_ctabTipoMovDescPP._setConteudo(m_tipo.TipoDesconto);
				m_loTipoMovDescPP.setVisibility(View.VISIBLE);
			}else{
				m_loTipoMovDescPP.setVisibility(View.GONE);
			}

			// Copies the first selected payment method, if any is selected at this point, into the
			// bank section as its default; with no selection the bank payment method stays empty.
			if (m_ctabPagaComoSel._getSelecionados().size()>0){
				m_ctabPagaComo_Banco._setConteudo(m_ctabPagaComoSel._getSelecionados().get(0).getCodigo());
			}

			m_txtAOrdem_Banco.setText(MainMod.config_ParamGeral.NomeEmpresa);

			// Registered only after the closing date has been set above. Picking a new date
			// reloads with mode "d", which refreshes the transport dates and hours for the current
			// warehouse and leaves the addresses alone.
			m_edatDataEncerramento.setOnClicouListener(new Edata.onClicouListener() {
				@Override
				public void onClicou(String pData) {
					new CarregaDadosTransporte("d",m_ctabArmazem._getConteudo().Codigo,pData).execute();
				}
			});

		}

	}//loadinicial

	/**
	 * Refreshes transport data when the warehouse (mode "m") or the closing date (mode "d")
	 * changes. The service prepares m_dbname_dt for this type, client, warehouse and date, and
	 * CarregaControls reads it back. It shows only the dialog, not the loading bar, and a failure
	 * alert ends the activity on click.
	 */
	private class CarregaDadosTransporte extends EAsyncTask<Void, Void, RetDiversos> {

		private String m_data="";
		private String m_armazem="";
		private String m_d_m="";
		public CarregaDadosTransporte(String d_m,String pArmazem,String pData){
			m_data=pData;
			m_armazem=pArmazem;
			m_d_m=d_m;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			m_pgdialog=EProgressDialog.e_CreateProgressDialog(m_ctx, false, "Aguarde por favor", "Carregando dados...");
		}

		@Override
		protected RetDiversos doInBackground(Void... params) {
			RetDiversos m_ret=new RetDiversos();
			try {
				ServiceConnect m_ligacao = new ServiceConnect(frmRecibos_Fecho.this,m_ctx,MainMod.WS_Service_ServerAddress);
				m_ret=m_ligacao.WeFatLine_Recibos_PreparaDadosTransporte(
						m_dbname_dt,
						m_tipo.Codigo,
						m_cliente.Codigo,
						m_armazem,
						m_data
						);
			}catch (Exception e){
				// Unlike the other tasks, the exception message is not copied into strResult, so
				// the failure alert shows whatever strResult already held, followed by a period.
				m_ret.boolResult=false;
			}
			return m_ret;
		}


		protected void onPostExecute(RetDiversos result) {
			super.onPostExecute(result);

			if (m_pgdialog!=null){
				m_pgdialog.e_dismiss();
			}

			if (result.boolResult){
				CarregaControls();
			}else{
				final EAlert m_alert=new EAlert(m_ctx);
				m_alert.setOnClicouListener(new EAlert.onClicouListener() {
					@Override
					public void Clicou(Context context, int button_clicked, String button_text, String boot_msg, String dynamic_msg,
									   Object extraObj) {
						finish();
					}
				});
				m_alert.e_ShowInfoAlert("Atenção", result.strResult+".", "Ok", null);
			}
		}

		/**
		 * Reads the same tables as the first load, but from m_dbname_dt. Country and postal
		 * descriptions, including the client's own, are always reapplied. Which group of fields is
		 * overwritten depends on m_d_m, compared in lower case so "M" and "D" behave like "m" and
		 * "d".
		 */
		private void CarregaControls(){
			DB_Transf m_cs=new DB_Transf(m_ctx, m_dbname_dt);
			m_cs.open();

			Cursor m_cur;

            CDadosTransporte m_dt=new CDadosTransporte();
			m_cur=m_cs.rawQuery_COLLATE("Select * from DadosTransporte  ", null);
			if (m_cur!=null){
				if (m_cur.moveToFirst()){
					m_dt.Carga_Armazem=m_cur.getString(m_cur.getColumnIndex("Carga_Armazem"));
					m_dt.Carga_ArmazemDescricao=m_cur.getString(m_cur.getColumnIndex("Carga_ArmazemDescricao"));
					m_dt.Carga_Localizacao=m_cur.getString(m_cur.getColumnIndex("Carga_Localizacao"));
					m_dt.Carga_CodPostal=m_cur.getString(m_cur.getColumnIndex("Carga_CodPostal"));
					m_dt.Carga_Rua=m_cur.getString(m_cur.getColumnIndex("Carga_Rua"));
					m_dt.Carga_Policia=m_cur.getString(m_cur.getColumnIndex("Carga_Policia"));
					m_dt.Carga_Morada=m_cur.getString(m_cur.getColumnIndex("Carga_Morada"));
					m_dt.Carga_Localidade=m_cur.getString(m_cur.getColumnIndex("Carga_Localidade"));
					m_dt.Carga_Distrito=m_cur.getString(m_cur.getColumnIndex("Carga_Distrito"));
					m_dt.Carga_Pais=m_cur.getString(m_cur.getColumnIndex("Carga_Pais"));

					m_dt.Descarga_Armazem=m_cur.getString(m_cur.getColumnIndex("Descarga_Armazem"));
					m_dt.Descarga_ArmazemDescricao=m_cur.getString(m_cur.getColumnIndex("Descarga_ArmazemDescricao"));
					m_dt.Descarga_Localizacao=m_cur.getString(m_cur.getColumnIndex("Descarga_Localizacao"));
					m_dt.Descarga_CodPostal=m_cur.getString(m_cur.getColumnIndex("Descarga_CodPostal"));
					m_dt.Descarga_Rua=m_cur.getString(m_cur.getColumnIndex("Descarga_Rua"));
					m_dt.Descarga_Policia=m_cur.getString(m_cur.getColumnIndex("Descarga_Policia"));
					m_dt.Descarga_Morada=m_cur.getString(m_cur.getColumnIndex("Descarga_Morada"));
					m_dt.Descarga_Localidade=m_cur.getString(m_cur.getColumnIndex("Descarga_Localidade"));
					m_dt.Descarga_Distrito=m_cur.getString(m_cur.getColumnIndex("Descarga_Distrito"));
					m_dt.Descarga_Pais=m_cur.getString(m_cur.getColumnIndex("Descarga_Pais"));
					m_dt.Descarga_EntregaID=m_cur.getString(m_cur.getColumnIndex("Descarga_EntregaID"));

					m_dt.Data_Inicio=m_cur.getString(m_cur.getColumnIndex("Data_Inicio"));
					m_dt.Hora_Inicio=m_cur.getString(m_cur.getColumnIndex("Hora_Inicio"));
					m_dt.Data_Fim=m_cur.getString(m_cur.getColumnIndex("Data_Fim"));
					m_dt.Hora_Fim=m_cur.getString(m_cur.getColumnIndex("Hora_Fim"));
					m_dt.Data_Recepcao=m_cur.getString(m_cur.getColumnIndex("Data_Recepcao"));
					m_dt.Data_Entrega=m_cur.getString(m_cur.getColumnIndex("Data_Entrega"));

					m_dt.Tipo=m_cur.getString(m_cur.getColumnIndex("Tipo"));
					m_dt.Numero=m_cur.getString(m_cur.getColumnIndex("Numero"));
					m_dt.Ano=m_cur.getString(m_cur.getColumnIndex("Ano"));
					m_dt.Terceiro=m_cur.getString(m_cur.getColumnIndex("Terceiro"));
					m_dt.CliFor=m_cur.getString(m_cur.getColumnIndex("CliFor"));
					m_dt.ModoExpedicao=m_cur.getString(m_cur.getColumnIndex("ModoExpedicao"));
				}
				m_cur.close();
			}
			m_cur=m_cs.rawQuery_COLLATE("Select * from TabPais Where Codigo=? ", new String[]{m_cliente.Pais});
			if (m_cur!=null){
				if (m_cur.moveToFirst()){
					TBL_TabelaCD m_pais=new TBL_TabelaCD(m_cur.getString(m_cur.getColumnIndex("Codigo")),m_cur.getString(m_cur.getColumnIndex("Descricao")));
					m_ctabPesqPais._setConteudo(m_pais);
				}
				m_cur.close();
			}

			//Carrega dados de carga
			m_cur=m_cs.rawQuery_COLLATE("Select * from TabPais Where Codigo=? ",  new String[]{m_dt.Carga_Pais});
			if (m_cur!=null){
				if (m_cur.moveToFirst()){
					TBL_TabelaCD m_pais=new TBL_TabelaCD(m_cur.getString(m_cur.getColumnIndex("Codigo")),m_cur.getString(m_cur.getColumnIndex("Descricao")));
					m_ctabCarga_Pais._setConteudo(m_pais);
				}
				m_cur.close();
			}

			//Carrega dados de Descarga
			m_cur=m_cs.rawQuery_COLLATE("Select * from TabPais Where Codigo=? ",  new String[]{m_dt.Descarga_Pais});
			if (m_cur!=null){
				if (m_cur.moveToFirst()){
					TBL_TabelaCD m_pais=new TBL_TabelaCD(m_cur.getString(m_cur.getColumnIndex("Codigo")),m_cur.getString(m_cur.getColumnIndex("Descricao")));
					m_ctabDescarga_Pais._setConteudo(m_pais);
				}
				m_cur.close();
			}


			//Carrega códigos postais
			m_cur=m_cs.rawQuery_COLLATE("Select * from TabPostal Where Codigo=? ", new String[]{ m_dt.Carga_CodPostal});
			if (m_cur!=null){

				if (m_cur.moveToFirst()){
					TBL_TabPostal m_item=new TBL_TabPostal(m_cur.getString(m_cur.getColumnIndex("Codigo")),m_cur.getString(m_cur.getColumnIndex("Descricao")));
					m_ctabCarga_CodPostal._setConteudo(m_item);
				}
				m_cur.close();
			}

			m_cur=m_cs.rawQuery_COLLATE("Select * from TabPostal Where Codigo=? ", new String[]{m_dt.Descarga_CodPostal});
			if (m_cur!=null){
				if (m_cur.moveToFirst()){
					TBL_TabPostal m_item=new TBL_TabPostal(m_cur.getString(m_cur.getColumnIndex("Codigo")),m_cur.getString(m_cur.getColumnIndex("Descricao")));
					m_ctabDescarga_CodPostal._setConteudo(m_item);
				}
				m_cur.close();
			}

			m_cur=m_cs.rawQuery_COLLATE("Select * from TabPostal Where Codigo=? ",  new String[]{m_cliente.CodPost});
			if (m_cur!=null){
				if (m_cur.moveToFirst()){
					TBL_TabPostal m_item=new TBL_TabPostal(m_cur.getString(m_cur.getColumnIndex("Codigo")),m_cur.getString(m_cur.getColumnIndex("Descricao")));
					m_ctabPesqCodPostal._setConteudo(m_item);
				}
				m_cur.close();
			}


			//Expedição
			m_cur=m_cs.rawQuery_COLLATE("Select * from TabExpedicoes Where Codigo=? ", new String[]{ m_dt.ModoExpedicao});
			if (m_cur!=null){
				if (m_cur.moveToFirst()){
					TBL_TabelaCD m_item=new TBL_TabelaCD(m_cur.getString(m_cur.getColumnIndex("Codigo")),m_cur.getString(m_cur.getColumnIndex("Descricao")));
					m_ctabCarga_Expedicao._setConteudo(m_item);
				}
				m_cur.close();
			}



			m_cs.close();
			// Warehouse change: loading and unloading addresses and their hidden warehouse codes
			// are replaced, and transport dates and hours are kept.
			if (m_d_m.toLowerCase().equals("m")){
				m_carga_armazem=m_dt.Carga_Armazem;
				m_txtCarga_ArmazemDescricao.setText(m_dt.Carga_ArmazemDescricao);
				m_txtCarga_Localizacao.setText(m_dt.Carga_Localizacao);
				m_ctabCarga_CodPostal._setConteudo(m_dt.Carga_CodPostal);
				m_txtCarga_Rua.setText(m_dt.Carga_Rua);
				m_txtCarga_Policia.setText(m_dt.Carga_Policia);
				m_txtCarga_Morada.setText(m_dt.Carga_Morada);
				m_txtCarga_Localidade.setText(m_dt.Carga_Localidade);
				m_txtCarga_Distrito.setText(m_dt.Carga_Distrito);
				m_ctabCarga_Pais._setConteudo(m_dt.Carga_Pais);

				m_descarga_armazem=m_dt.Descarga_Armazem;
				m_txtDescarga_ArmazemDescricao.setText(m_dt.Descarga_ArmazemDescricao);
				m_txtDescarga_Localizacao.setText(m_dt.Descarga_Localizacao);
				m_ctabDescarga_CodPostal._setConteudo(m_dt.Descarga_CodPostal);
				m_txtDescarga_Rua.setText(m_dt.Descarga_Rua);
				m_txtDescarga_Policia.setText(m_dt.Descarga_Policia);
				m_txtDescarga_Morada.setText(m_dt.Descarga_Morada);
				m_txtDescarga_Localidade.setText(m_dt.Descarga_Localidade);
				m_txtDescarga_Distrito.setText(m_dt.Descarga_Distrito);
				m_ctabDescarga_Pais._setConteudo(m_dt.Descarga_Pais);
				m_txtDescarga_EntregaID.setText(m_dt.Descarga_EntregaID);
			}

			// Date change: only the transport start, end, reception and delivery dates and hours
			// are replaced.
			if (m_d_m.toLowerCase().equals("d")){
				m_edatData_Inicio.e_setDataAMD(m_dt.Data_Inicio);
				m_ehorHora_Inicio.e_setHoraHH_MM(m_dt.Hora_Inicio);
				m_edatData_Fim.e_setDataAMD(m_dt.Data_Fim);
				m_ehorHora_Fim.e_setHoraHH_MM(m_dt.Hora_Fim);
				m_edatData_Recepcao.e_setDataAMD(m_dt.Data_Recepcao);
				m_edatData_Entrega.e_setDataAMD(m_dt.Data_Entrega);
			}

		}

	}

	/**
	 * Ends the activity with RESULT_OK and the receipt and discount document identifiers as extras
	 * for the caller. The m_cliente parameter is a client code string and hides the field of the
	 * same name inside this method.
	 */
	private void prepara_para_imprimir_doc(String tipodoc_rec,String numdoc_rec,String data_rec,String m_cliente,String m_tipodoc_pp,String m_numdoc_pp){
		Intent intent = new Intent();
		Bundle dados = new Bundle();
		dados.putString("Tipo_REC",tipodoc_rec);
		dados.putString("Numero_REC",numdoc_rec);
		dados.putString("Data",data_rec);
		dados.putString("Cliente",m_cliente);
		dados.putString("Tipo_DESCPP",m_tipodoc_pp);
		dados.putString("Numero_DESCPP",m_numdoc_pp);
		intent.putExtras(dados);
		setResult(Activity.RESULT_OK,intent);
		finish();
	}




	/**
	 * Saves the closed receipt on the server. The constructor stores every value read from the
	 * form, doInBackground encodes the payment list and makes one service call, and onPostExecute
	 * either shows the error and stays on the form or parses the reply and returns the result.
	 */
	private class WeFatLine_Recibos_FechoDoc extends EAsyncTask<Void, Void, RetDiversos> {
		private Context mCtx;
		private String data,tipo,numero,totaldocumento,valdescpp,cobrador,vendedor,
				armazem,obsextrato,obsgerais,contribuinte,cliente,defere,nome,
				morada,local,codpostal,pais;
		private String carga_armazem,carga_armazemdescricao,carga_localizacao,carga_codpostal,carga_rua,carga_policia,carga_morada,carga_localidade,carga_distrito,carga_pais,carga_expedicao,carga_matricula;
		private String descarga_armazem,descarga_armazemdescricao,descarga_localizacao,descarga_codpostal,descarga_rua,descarga_policia,descarga_morada,descarga_localidade,descarga_distrito,descarga_pais,descarga_entregaID;
		private String data_inicio,hora_inicio,data_fim,hora_fim,data_recepcao,data_entrega;
		private String motivo_ise,codigomorada,sujeitopassivo;
		ArrayList<CTabFormasPagSelRec> m_lstpagacomo;
		String tipo_descpp;
		int calculasemiva;

		String banco,conta_banco,tipo_banco,pagacomo_banco,aordem_banco,emissao_banco,obsgerais_banco;
		private String listadocumentos;

		public WeFatLine_Recibos_FechoDoc(Context context,
										  String pData,
										  String pCodTipo,
										  String pNumero,
										  ArrayList<CTabFormasPagSelRec> pListaMoedas,
										  String pTotDocumento,
										  String pValDescPP,
										  String pCobrador,
										  String pVendedor,
										  String pArmazem,
										  String pObsExtrato,
										  String pObsGeral,
										  String pContribuinte,
										  String pCliente,
										  String pDefer,
										  String pNome,
										  String pMorada, String pLocal, String pCodPost, String pPais,
										  String carga_armazem,String carga_armazemdescricao,String carga_localizacao,String carga_codpostal,String carga_rua,String carga_policia,String carga_morada,String carga_localidade,String carga_distrito,String carga_pais,String carga_expedicao,String carga_matricula,
										  String descarga_armazem,String descarga_armazemdescricao,String descarga_localizacao,String descarga_codpostal,String descarga_rua,String descarga_policia,String descarga_morada,String descarga_localidade,String descarga_distrito,String descarga_pais,String descarga_entregaID,
										  String data_inicio,String hora_inicio,String data_fim,String hora_fim,String data_recepcao,String data_entrega,String motivo_ise,
										  String codigomorada,String sujeitopassivo,String tipo_descpp,int calculasemiva,String banco,String conta_banco,String tipo_banco,
										  String pagacomo_banco,String aordem_banco,String emissao_banco,String obsgerais_banco,String listadocumentos
		) {
			// Java strings are immutable, so text edited on the form after construction does not
			// change what is sent. The payment list is kept as the reference passed in.
			this.mCtx=context;
			this.data=pData;this.tipo=pCodTipo;this.numero=pNumero;

			this.m_lstpagacomo=pListaMoedas;
			this.totaldocumento=pTotDocumento;this.valdescpp=pValDescPP;this.cobrador=pCobrador;
			this.vendedor=pVendedor;this.armazem=pArmazem;this.obsextrato=pObsExtrato;this.obsgerais=pObsGeral;
			this.contribuinte=pContribuinte;this.cliente=pCliente;this.defere=pDefer;this.nome=pNome;
			this.morada=pMorada;this.local=pLocal;this.codpostal=pCodPost;this.pais=pPais;
			this.carga_armazem=carga_armazem;this.carga_armazemdescricao=carga_armazemdescricao;this.carga_localizacao=carga_localizacao;this.carga_codpostal=carga_codpostal;this.carga_rua=carga_rua;this.carga_policia=carga_policia;this.carga_morada=carga_morada;this.carga_localidade=carga_localidade;this.carga_distrito=carga_distrito;this.carga_pais=carga_pais;this.carga_expedicao=carga_expedicao;this.carga_matricula=carga_matricula;
			this.descarga_armazem=descarga_armazem;this.descarga_armazemdescricao=descarga_armazemdescricao;this.descarga_localizacao=descarga_localizacao;this.descarga_codpostal=descarga_codpostal;this.descarga_rua=descarga_rua;this.descarga_policia=descarga_policia;this.descarga_morada=descarga_morada;this.descarga_localidade=descarga_localidade;this.descarga_distrito=descarga_distrito;this.descarga_pais=descarga_pais;this.descarga_entregaID=descarga_entregaID;
			this.data_inicio=data_inicio;this.hora_inicio=hora_inicio;this.data_fim=data_fim;this.hora_fim=hora_fim;this.data_recepcao=data_recepcao;this.data_entrega=data_entrega;
			this.motivo_ise=motivo_ise;this.codigomorada=codigomorada;
			this.sujeitopassivo=sujeitopassivo;this.tipo_descpp=tipo_descpp;this.calculasemiva=calculasemiva;
			this.banco=banco;this.conta_banco=conta_banco;this.tipo_banco=tipo_banco;this.pagacomo_banco=pagacomo_banco;this.aordem_banco=aordem_banco;this.emissao_banco=emissao_banco;this.obsgerais_banco=obsgerais_banco;
			this.listadocumentos=listadocumentos;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			m_pgLoading.setVisibility(View.VISIBLE);
			m_pgdialog=EProgressDialog.e_CreateProgressDialog(m_ctx, false, "Aguarde por favor", "Gravando dados...");
		}
		@Override
		protected RetDiversos doInBackground(Void... params) {
			RetDiversos m_ret=new RetDiversos();

			try {
				StringBuilder m_moedoca=new StringBuilder();
				// Encodes each payment as code;value followed by <@>, with the value formatted to
				// CasaDec decimals. Items X and Y give X;vX<@>Y;vY<@>, the separator is kept after
				// the last item, and an empty list gives an empty string.
				for(int i=0;i<this.m_lstpagacomo.size();i++){
					CTabFormasPagSelRec m_item=this.m_lstpagacomo.get(i);
					m_moedoca.append(m_item.getCodigo());m_moedoca.append(";");
					m_moedoca.append(Funcoes.double2String_SOAP(m_item.getValor(),MainMod.config_ParamGeral.CasaDec));
					m_moedoca.append("<@>");
				}
				ServiceConnect m_ligacao = new ServiceConnect(frmRecibos_Fecho.this,frmRecibos_Fecho.this.m_ctx,MainMod.WS_Service_ServerAddress);
				m_ret=m_ligacao.WeFatLine_Recibos_FechoDoc(
						this.data,
						this.tipo,
						this.numero,
						m_moedoca.toString(),
						this.totaldocumento,
						this.valdescpp,
						this.cobrador,
						this.vendedor,
						this.armazem,
						this.obsextrato,
						this.obsgerais,
						this.contribuinte,
						this.cliente,
						this.defere,
						this.nome,
						this.morada,
						this.local,
						this.codpostal,
						this.pais,
						this.carga_armazem,
						this.carga_armazemdescricao,
						this.carga_localizacao,
						this.carga_codpostal,
						this.carga_rua,
						this.carga_policia,
						this.carga_morada,
						this.carga_localidade,
						this.carga_distrito,
						this.carga_pais,
						this.carga_expedicao,
						this.carga_matricula,
						this.descarga_armazem,
						this.descarga_armazemdescricao,
						this.descarga_localizacao,
						this.descarga_codpostal,
						this.descarga_rua,
						this.descarga_policia,
						this.descarga_morada,
						this.descarga_localidade,
						this.descarga_distrito,
						this.descarga_pais,
						this.descarga_entregaID,
						this.data_inicio,
						this.hora_inicio,
						this.data_fim,
						this.hora_fim,
						this.data_recepcao,
						this.data_entrega,
						this.motivo_ise,
						this.codigomorada,
						this.sujeitopassivo,
						this.tipo_descpp,
						this.calculasemiva,
						this.banco,
						this.conta_banco,
						this.tipo_banco,
						this.pagacomo_banco,
						this.aordem_banco,
						this.emissao_banco,
						this.obsgerais_banco,
						this.listadocumentos
				);
			}catch(Exception e){
				// Exceptions become a failed result carrying the exception message, which
				// onPostExecute shows.
				m_ret.boolResult=false;
				m_ret.strResult=e.getMessage();
			}
            return m_ret;
		}

		protected void onPostExecute(RetDiversos result) {
			super.onPostExecute(result);
			m_pgLoading.setVisibility(View.GONE);
			if (m_pgdialog!=null){
				m_pgdialog.e_dismiss();
			}


			// A failed save only shows the message. The activity stays open, so the user can
			// correct the form and press Continuar again.
			if (!result.boolResult){
				EAlert m_alert=new EAlert(m_ctx);
				m_alert.setOnClicouListener(new EAlert.onClicouListener() {
					@Override
					public void Clicou(Context context, int button_clicked, String button_text, String boot_msg, String dynamic_msg,Object extraObj) {

					}
				});
				m_alert.e_ShowInfoAlert("Atenção", result.strResult + ".", "Ok", null);
			}else if (result.boolResult){

				//Resposta: recibo<@>desconto PP<@>envio do recibo<@>envio do desconto PP
				String m_doc_rec=result.strResult;
				// The -1 limit keeps trailing empty parts. For example, a<@>b<@><@> splits into a,
				// b and two empty strings, so indexes 2 and 3 still exist; without it, only a and
				// b would remain. The reply needs at least four parts.
				String[] m_doc_recs=m_doc_rec.split("<@>",-1);
				String m_tipodoc_rec="";
				String m_numdoc_rec="";
				String m_data_rec="";
				String m_saft_rec="";

				String m_tipodoc_pp="";
				String m_numdoc_pp="";
				String m_data_pp="";
				String m_saft_pp="";

				// Each document part is read as type;number;date, and a short part keeps whatever
				// was read before the exception. For example, T;12 gives type T, number 12 and an
				// empty date.
				String[] tmp_rec=m_doc_recs[0].split(";");
				try {
					m_tipodoc_rec=tmp_rec[0];
					m_numdoc_rec=tmp_rec[1];
					m_data_rec=tmp_rec[2];
				}catch (Exception e){

				}

				String[] tmp_pp=m_doc_recs[1].split(";");
				try {
					m_tipodoc_pp=tmp_pp[0];
					m_numdoc_pp=tmp_pp[1];
					m_data_pp=tmp_pp[2];
				}catch (Exception e){

				}

				m_saft_rec=m_doc_recs[2];
				m_saft_pp=m_doc_recs[3];



				String m_strresultado="";
				// A send part whose trimmed text is longer than four characters loses its first
				// four characters and the rest is shown; for example, abcdXYZ shows XYZ. The year
				// is the first four characters of the returned date. The discount document is
				// added only when the receipt's part qualifies too.
				if (m_saft_rec.trim().length()>4){
					m_saft_rec=m_saft_rec.substring(4);
					m_strresultado="Tipo: "+m_tipodoc_rec+" Número: "+m_numdoc_rec+" Ano: "+m_data_rec.substring(0,4)+"\r\n"+ m_saft_rec;
					m_strresultado+="\r\n\r\n";
					if (m_saft_pp.trim().length()>4) {
						m_saft_pp=m_saft_pp.substring(4);
						m_strresultado += "Tipo:" + m_tipodoc_pp + " Número: " + m_numdoc_pp + " Ano: " + m_data_pp.substring(0, 4) + "\r\n" + m_saft_pp;
					}
				}

				// With a message to show, the result is returned only after the alert is clicked.
				// Otherwise it is returned at once, using the client code this task was built
				// with.
				if (m_strresultado.length()>0){
					final EAlert m_alert=new EAlert(m_ctx);

					final String ftipo_rec=m_tipodoc_rec;
					final String fnumero_rec=m_numdoc_rec;
					final String fdata_rec=m_data_rec;
					final  String ftipo_descpp=m_tipodoc_pp;
					final  String fnumero_descpp=m_numdoc_pp;


					m_alert.setOnClicouListener(new EAlert.onClicouListener() {
						@Override
						public void Clicou(Context context, int button_clicked, String button_text,String boot_msg, String dynamic_msg,Object extraObj) {
							prepara_para_imprimir_doc(ftipo_rec,fnumero_rec, fdata_rec, cliente,ftipo_descpp,fnumero_descpp);
						}
					});
					m_alert.e_ShowInfoAlert("Envio do Documento à AT (Webservice)", m_strresultado, "OK", null);
				}else{
					prepara_para_imprimir_doc(m_tipodoc_rec,m_numdoc_rec,m_data_rec,cliente,m_tipodoc_pp,m_numdoc_pp);
				}
			}
		}
	}

}//main
