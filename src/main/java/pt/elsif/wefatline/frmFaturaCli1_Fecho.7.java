package pt.elsif.wefatline;

import android.content.Context;
import android.database.Cursor;
import android.text.InputFilter;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Closing form for a client invoice. It holds transport, payment, VAT exemption reason, EDI and
 * auto-invoicing controls, and all of them are filled by LoadInicial from Fecho_Ini.db3.
 */
public class frmFaturaCli1_Fecho extends EActivity {

	TBL_TabTipoMov m_tipo;
	Edata m_dataencerramento;
	Esel m_eselSujPassivo;

	EBotao m_butInverter;
	EPicBotao m_butCalculos;
	EPicBotao m_butPesqMatriculas;
	EPicBotao m_butPesqObsGeral;

	ECheckBox m_chkVerDadosCliente;
	TBL_Clientes m_cliente;
	TBL_Armazens m_armazem;

	ETextBox m_txtCarga_ArmazemDescricao;
	ETextBox m_txtCarga_Localizacao;
	CTabPesqPostalNew m_ctabCarga_CodPostal;
	ETextBox m_txtCarga_Rua;
	ETextBox m_txtCarga_Policia;
	ETextBox m_txtCarga_Morada;
	ETextBox m_txtCarga_Localidade;
	ETextBox m_txtCarga_Distrito;
	CTabPesqDefaultNew m_ctabCarga_Pais;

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

	ETextBox m_txtContribuinte;

	ETextBox m_txtDeferencia;
	ETextBox m_txtLocal;
	ETextBox m_txtDescTipo;
	CTabPesqPostalNew m_ctabPesqCodPostal;
	CTabPesqDefaultNew m_ctabPesqPais;

	Ehora m_ehorHora_Inicio;
	Edata m_edatData_Inicio;
	Ehora m_ehorHora_Fim;
	Edata m_edatData_Fim;

	Edata m_edatData_Recepcao;
	Edata m_edatData_Entrega;

	EMaisMenos m_eintCondPag;
	EValor m_evalDescFinalPerc;
	EValor m_evalDescFinalVal;
	EValor m_evalTotalDocumento;
	ETextView m_tv_CondPag;

	String m_sdata;
	ETextBox m_txtAOrdem_Banco;

	EValor m_evalEntregou;
	EValor m_evalTroco;

	LinearLayout m_loFormaPag;
	LinearLayout m_loMotivosIsencao;

	CTabPesqMotivosIseIvaNew m_ctabPesqMotivo1;
	CTabPesqMotivosIseIvaNew m_ctabPesqMotivo2;
	CTabPesqMotivosIseIvaNew m_ctabPesqMotivo3;
	CTabPesqMotivosIseIvaNew m_ctabPesqMotivo4;
	CTabPesqMotivosIseIvaNew m_ctabPesqMotivo5;
	CTabPesqMotivosIseIvaNew m_ctabPesqMotivo6;
	ETextBox m_txtCodigoMotivo1;
	ETextBox m_txtCodigoMotivo2;
	ETextBox m_txtCodigoMotivo3;
	ETextBox m_txtCodigoMotivo4;
	ETextBox m_txtCodigoMotivo5;
	ETextBox m_txtCodigoMotivo6;

	ECheckBox m_chkVisualizarDadosTransporte;
	CTabPesqTipoMovNew m_ctabTipoMov_FS_Recibo;
	CTabPesqTipoMovNew m_ctabTipoMov_FS_Venda;
	CTabPesqCAENew m_ctabPesqCAE;
	CTabPesqDefaultNew m_ctabCarga_Expedicao;
	CTabFormasPagSel m_ctabPagaComoSel;

	ETextView m_tv_Mensagem_FS;

	LinearLayout m_lo_FS;

	double m_totaldoc;

	Context m_ctx;

	CTabPesqClientesMoradasNew m_ctabPesqClientesMoradas_Fact;
	CTabPesqClientesMoradasNew m_ctabPesqClientesMoradas_Descarga;

	LinearLayout m_loRefleteBancos;
	LinearLayout m_loDadosCliente;
	LinearLayout m_loDadosTransporte;
	LinearLayout m_loSujPassivo;

	LinearLayout m_loRGPD;
	LinearLayout m_loTroco;

	// EDI
	private LinearLayout m_lo_EDI;
	private ETextBox m_txtCodigoLocalEntrega_EDI;
	private ETextBox m_txtCodigoPais_EDI;
	private ETextBox m_txtCargaLocal_EDI;
	private Edata m_edatCargaData_EDI;
	private ETextBox m_txtDescargaLocal_EDI;
	private Edata m_edatDescargaData_EDI;
	private ETextBox m_txtDepartamento_EDI;
	private ETextBox m_txtCodigoFornecedor_EDI;

	// Autofacturação
	private LinearLayout m_lo_AutoFac;
	private Edata m_dataini_autofac;
	private Edata m_datafim_autofac;



	/**
	 * Background load that fills and configures the closing form controls.
	 */
	private class LoadInicial extends EAsyncTask<Void, Void, RetDiversos> {



		/**
		 * Steps run in a fixed order: visibility by movement type, exemption reasons, the
		 * FaturaCli1_Fecho row, transport data and lookups, EDI, auto-invoicing, then
		 * configuration flags that disable controls. Later steps override earlier ones on the same
		 * control.
		 */
		private void CarregaControls() {

			if (MainMod.config_UtilConfGeral.ParaCAE == 0) {
				m_ctabPesqCAE.setEnabled(false);
			}
			else {
				m_ctabPesqCAE.setEnabled(true);
			}

			// Runs after the ParaCAE check, so a type with a blank main CAE keeps the CAE lookup
			// disabled whatever the configuration says.
			if (m_tipo.getCAEPrinc().trim().length() == 0) {
				m_ctabPesqCAE.setEnabled(false);
			}

			// The value is set before the visibility decision, so it is kept even when the panel
			// is hidden.
			m_eselSujPassivo.e_setChave("" + m_cliente.SujeitoPassivo);
			if (MainMod.PedeSujeitoPassivo(m_tipo, m_cliente)) {
				m_loSujPassivo.setVisibility(View.VISIBLE);
			}
			else {
				m_loSujPassivo.setVisibility(View.GONE);
			}

			// PedeDadosTransp 1 shows the panel and ticks the checkbox. For any value other than 0
			// or 1, the panel is hidden here but the checkbox is still shown further down.
			if (m_tipo.PedeDadosTransp == 1) {
				m_loDadosTransporte.setVisibility(View.VISIBLE);
				m_chkVisualizarDadosTransporte.setChecked(true);
			}
			else {
				m_loDadosTransporte.setVisibility(View.GONE);
				m_chkVisualizarDadosTransporte.setChecked(false);
			}

			// Only the exact string "0" hides the tax-number fields. Any other value shows them
			// and opens the client data panel.
			if (m_cliente.Diversos.equals("0")) {
				setVisibleContribuintes(View.GONE);
			}
			else {
				setVisibleContribuintes(View.VISIBLE);

				m_chkVerDadosCliente.setChecked(true);
				m_loDadosCliente.setVisibility(View.VISIBLE);
			}

			m_loFormaPag.setVisibility(View.GONE);
			m_eintCondPag.setVisibility(View.VISIBLE);
			m_tv_CondPag.setVisibility(View.VISIBLE);

			m_eintCondPag.e_setValor(m_cliente.CondPag);

			if (m_tipo.AfectaCli.equals("NA") && m_tipo.GuiaTransp != 1) {
				m_loFormaPag.setVisibility(View.VISIBLE);
				m_eintCondPag.setVisibility(View.GONE);
				m_tv_CondPag.setVisibility(View.GONE);
			}
			else if (m_tipo.AfectaCli.startsWith("D")) {
				m_eintCondPag.setVisibility(View.VISIBLE);
				m_tv_CondPag.setVisibility(View.VISIBLE);
			}

			if (m_tipo.AfectaCli.startsWith("C") || m_tipo.AfectaCli.startsWith("S")) {
				m_loFormaPag.setVisibility(View.VISIBLE);
				m_eintCondPag.setVisibility(View.GONE);
				m_tv_CondPag.setVisibility(View.GONE);
			}

			// With no cash effect, change and amount given are zeroed. Entregou is set again to
			// the document total further down, so only the change stays at zero.
			if (m_tipo.AfectaCaixa.equals("NA")) {
				m_loTroco.setVisibility(View.GONE);

				m_evalTroco.e_setValor(0.0);
				m_evalEntregou.e_setValor(0.0);
			}
			else {
				m_loTroco.setVisibility(View.VISIBLE);

				m_loFormaPag.setVisibility(View.VISIBLE);
			}

			if (m_tipo.PedeDadosTransp == 0) {
				m_chkVisualizarDadosTransporte.setChecked(false);
				m_chkVisualizarDadosTransporte.setVisibility(View.GONE);
			}
			else {
				m_chkVisualizarDadosTransporte.setVisibility(View.VISIBLE);
			}

			m_loRefleteBancos.setVisibility(View.GONE);

			// The bank section appears for any AfectaBan other than "NA", and its payee is
			// pre-filled with the company name.
			if (!m_tipo.AfectaBan.equals("NA")) {
				m_loRefleteBancos.setVisibility(View.VISIBLE);
				m_txtAOrdem_Banco.setText(MainMod.config_ParamGeral.NomeEmpresa);
			}

			// <editor-fold desc="MOTIVOS ISENÇÕES">----------------------------------------------------------------------------

			int iTotalizadores = 0;
			int temMotivos = 0;
			DB_Transf dbtInicial = new DB_Transf(m_ctx, "Fecho_Ini.db3");

			dbtInicial.open();

			String sSQL = "";

			Cursor dtaTipos = null;

			sSQL = "Select Totalizadores.*, TabIva.MotivoIseIva from Totalizadores Inner join TabIva on TabIva.Codigo=Totalizadores.TabIva";

			try {
				dtaTipos = dbtInicial.rawQuery_COLLATE(sSQL, null);
				if (dtaTipos == null) {
					temMotivos = 0;
				}
				else {

					while (dtaTipos.moveToNext()) {

						iTotalizadores = iTotalizadores + 1;

						String tabIva_ = dtaTipos.getString(dtaTipos.getColumnIndex("TabIva"));
						double taxaIva_ = dtaTipos.getDouble(dtaTipos.getColumnIndex("TaxaIva"));

						String motivoIseIva_ = dtaTipos.getString(dtaTipos.getColumnIndex("MotivoIseIva"));

						// Há motivos de isenção quando existe uma taxa de IVA a zero
						if (temMotivos == 0) {

							if (tabIva_.trim().length() > 0) {

								if (taxaIva_ == 0) {
									temMotivos = 1;
								}

							}

						}

						// Slots are 1-based in row order: three totalizer rows use slots 1, 2 and
						// 3.
						int i = iTotalizadores;

						MostraEscondeMotivoIseIva(i, tabIva_, taxaIva_, motivoIseIva_, "2100-01-01");

					}
					dtaTipos.close();
				}
			}
			catch (Exception e) {
			}

			dbtInicial.close();

			// A blank classification, "@@@", "RC" or "RG" always clears all six reason fields and
			// hides the panel, even when a zero rate was found above.
			if (m_tipo.TipoMovClassifica.trim().length() == 0 || m_tipo.TipoMovClassifica.equals("@@@") || m_tipo.TipoMovClassifica.equals("RC") || m_tipo.TipoMovClassifica.equals("RG")) {
				temMotivos = 0;

				m_txtCodigoMotivo1.setText("");
				m_ctabPesqMotivo1._Clear();
				m_txtCodigoMotivo2.setText("");
				m_ctabPesqMotivo2._Clear();
				m_txtCodigoMotivo3.setText("");
				m_ctabPesqMotivo3._Clear();
				m_txtCodigoMotivo4.setText("");
				m_ctabPesqMotivo4._Clear();
				m_txtCodigoMotivo5.setText("");
				m_ctabPesqMotivo5._Clear();
				m_txtCodigoMotivo6.setText("");
				m_ctabPesqMotivo6._Clear();

			}

			if (temMotivos != 0) {
				m_loMotivosIsencao.setVisibility(View.VISIBLE);
			}
			else {
				m_loMotivosIsencao.setVisibility(View.GONE);
			}

			// </editor-fold>

			dbtInicial = new DB_Transf(m_ctx, "Fecho_Ini.db3");

			dbtInicial.open();

			int TemMoradasAlt = 0;
			int iPedeRGPD = 0;

			String sFS_Mensagem = "";
			String tFS_TipoVenda = "";
			String tFS_TipoRecibo = "";

			sSQL = "Select * from FaturaCli1_Fecho ";

			dtaTipos = dbtInicial.rawQuery_COLLATE(sSQL, null);

			String ProxNumTabTipoMov = "";

			int iEDI = 0;
			int iFS_Converte = 0;

			// EDI
			String sNumEncCli_EDI = "";
			String sCodigoFornecedor_EDI = "";
			String sCodigoLocalEntrega_EDI = "";
			String sDepartamento_EDI = "";
			String sEAN_Facturar_EDI = "";

			// Only the first row is read. With no table row, every flag stays 0 and every string
			// empty. RGPD, the simplified-invoice panel, alternate addresses and EDI then stay
			// hidden, and the document number is left unset.
			if (dtaTipos != null) {

				if (dtaTipos.moveToFirst()) {

					ProxNumTabTipoMov = dtaTipos.getString(dtaTipos.getColumnIndex("ProxNumTabTipoMov"));
					// Editable only when the type allows it; see the Mov_PodeMexerNumero check
					// further down.
					m_txtNumero.setText(ProxNumTabTipoMov);

					iPedeRGPD = dtaTipos.getInt(dtaTipos.getColumnIndex("PedeRGPD"));

					iFS_Converte = dtaTipos.getInt(dtaTipos.getColumnIndex("FS_Converte"));
					sFS_Mensagem = dtaTipos.getString(dtaTipos.getColumnIndex("FS_Mensagem"));
					tFS_TipoVenda = dtaTipos.getString(dtaTipos.getColumnIndex("FS_TipoVenda"));
					tFS_TipoRecibo = dtaTipos.getString(dtaTipos.getColumnIndex("FS_TipoRecibo"));
					TemMoradasAlt = dtaTipos.getInt(dtaTipos.getColumnIndex("TemMoradasAlt"));

					iEDI = dtaTipos.getInt(dtaTipos.getColumnIndex("EDI"));
					sNumEncCli_EDI = dtaTipos.getString(dtaTipos.getColumnIndex("NumEncCli_EDI"));
					sCodigoFornecedor_EDI = dtaTipos.getString(dtaTipos.getColumnIndex("CodigoFornecedor_EDI"));
					sEAN_Facturar_EDI = dtaTipos.getString(dtaTipos.getColumnIndex("EAN_Facturar_EDI"));
					sDepartamento_EDI = dtaTipos.getString(dtaTipos.getColumnIndex("Departamento_EDI"));
					sCodigoLocalEntrega_EDI = dtaTipos.getString(dtaTipos.getColumnIndex("CodigoLocalEntrega_EDI"));

				}
				dtaTipos.close();
			}

			if (iPedeRGPD == 1) {
				m_loRGPD.setVisibility(View.VISIBLE);
			}
			else {
				m_loRGPD.setVisibility(View.GONE);
			}

			// Pode converter para fatura simplificada
			if (iFS_Converte == 1) {
				m_lo_FS.setVisibility(View.VISIBLE);
				m_tv_Mensagem_FS.setText(sFS_Mensagem);
				m_ctabTipoMov_FS_Venda._setConteudo(tFS_TipoVenda);
				m_ctabTipoMov_FS_Recibo._setConteudo(tFS_TipoRecibo);
			}
			else {
				m_lo_FS.setVisibility(View.GONE);
			}

			if (TemMoradasAlt == 0) {
				m_ctabPesqClientesMoradas_Fact.setVisibility(View.GONE);
			}
			else {
				m_ctabPesqClientesMoradas_Fact.setVisibility(View.VISIBLE);
			}

			// <editor-fold desc="DADOS TRANSPORTE">----------------------------------------------------------------------------

			CDadosTransporte dadosT = new CDadosTransporte();

			sSQL = "Select * from DadosTransporte  ";

			dtaTipos = dbtInicial.rawQuery_COLLATE(sSQL, null);

			if (dtaTipos != null) {

				if (dtaTipos.moveToFirst()) {

					dadosT.Carga_Armazem = dtaTipos.getString(dtaTipos.getColumnIndex("Carga_Armazem"));
					dadosT.Carga_ArmazemDescricao = dtaTipos.getString(dtaTipos.getColumnIndex("Carga_ArmazemDescricao"));
					dadosT.Carga_Localizacao = dtaTipos.getString(dtaTipos.getColumnIndex("Carga_Localizacao"));
					dadosT.Carga_CodPostal = dtaTipos.getString(dtaTipos.getColumnIndex("Carga_CodPostal"));
					dadosT.Carga_Rua = dtaTipos.getString(dtaTipos.getColumnIndex("Carga_Rua"));
					dadosT.Carga_Policia = dtaTipos.getString(dtaTipos.getColumnIndex("Carga_Policia"));
					dadosT.Carga_Morada = dtaTipos.getString(dtaTipos.getColumnIndex("Carga_Morada"));
					dadosT.Carga_Localidade = dtaTipos.getString(dtaTipos.getColumnIndex("Carga_Localidade"));
					dadosT.Carga_Distrito = dtaTipos.getString(dtaTipos.getColumnIndex("Carga_Distrito"));
					dadosT.Carga_Pais = dtaTipos.getString(dtaTipos.getColumnIndex("Carga_Pais"));
					dadosT.Descarga_Armazem = dtaTipos.getString(dtaTipos.getColumnIndex("Descarga_Armazem"));
					dadosT.Descarga_ArmazemDescricao = dtaTipos.getString(dtaTipos.getColumnIndex("Descarga_ArmazemDescricao"));
					dadosT.Descarga_Localizacao = dtaTipos.getString(dtaTipos.getColumnIndex("Descarga_Localizacao"));
					dadosT.Descarga_CodPostal = dtaTipos.getString(dtaTipos.getColumnIndex("Descarga_CodPostal"));
					dadosT.Descarga_Rua = dtaTipos.getString(dtaTipos.getColumnIndex("Descarga_Rua"));
					dadosT.Descarga_Policia = dtaTipos.getString(dtaTipos.getColumnIndex("Descarga_Policia"));
					dadosT.Descarga_Morada = dtaTipos.getString(dtaTipos.getColumnIndex("Descarga_Morada"));
					dadosT.Descarga_Localidade = dtaTipos.getString(dtaTipos.getColumnIndex("Descarga_Localidade"));
					dadosT.Descarga_Distrito = dtaTipos.getString(dtaTipos.getColumnIndex("Descarga_Distrito"));
					dadosT.Descarga_Pais = dtaTipos.getString(dtaTipos.getColumnIndex("Descarga_Pais"));

					dadosT.Data_Inicio = dtaTipos.getString(dtaTipos.getColumnIndex("Data_Inicio"));
					dadosT.Hora_Inicio = dtaTipos.getString(dtaTipos.getColumnIndex("Hora_Inicio"));
					dadosT.Data_Fim = dtaTipos.getString(dtaTipos.getColumnIndex("Data_Fim"));
					dadosT.Hora_Fim = dtaTipos.getString(dtaTipos.getColumnIndex("Hora_Fim"));

					dadosT.Data_Recepcao = dtaTipos.getString(dtaTipos.getColumnIndex("Data_Recepcao"));
					dadosT.Data_Entrega = dtaTipos.getString(dtaTipos.getColumnIndex("Data_Entrega"));

					dadosT.Tipo = dtaTipos.getString(dtaTipos.getColumnIndex("Tipo"));
					dadosT.Numero = dtaTipos.getString(dtaTipos.getColumnIndex("Numero"));
					dadosT.Ano = dtaTipos.getString(dtaTipos.getColumnIndex("Ano"));
					dadosT.Terceiro = dtaTipos.getString(dtaTipos.getColumnIndex("Terceiro"));
					dadosT.CliFor = dtaTipos.getString(dtaTipos.getColumnIndex("CliFor"));
					dadosT.ModoExpedicao = dtaTipos.getString(dtaTipos.getColumnIndex("ModoExpedicao"));

				}
				dtaTipos.close();
			}

			// </editor-fold>



			// +---------- PAIS --------------------------------------------------------------------------------------------------+
			sSQL = "Select * from TabPais Where Codigo=? ";

			String[] args_tPaises = {m_cliente.Pais};
			Cursor dado_Paises = null;

			dado_Paises = dbtInicial.rawQuery_COLLATE( sSQL, args_tPaises);

			if (dado_Paises != null) {

				if (dado_Paises.moveToFirst()) {

					String sKey_Pais = dado_Paises.getString(dado_Paises.getColumnIndex("Codigo"));
					String sDescricao_Pais = dado_Paises.getString(dado_Paises.getColumnIndex("Descricao"));


					TBL_TabelaCD p = new TBL_TabelaCD(sKey_Pais, sDescricao_Pais);

					m_ctabPesqPais._setConteudo(p);
				}

				dado_Paises.close();

			}
			// +------------------------------------------------------------------------------------------------------------------+

			// +---------- DADOS TRANSPORTE - Carga -------------------------------------------------------------------------------+

			sSQL = "Select * from TabPais Where Codigo=? ";

			String[] args_Carga_Pais = {dadosT.Carga_Pais};
			Cursor dado_Carga_Pais = null;

			dado_Carga_Pais = dbtInicial.rawQuery_COLLATE( sSQL, args_Carga_Pais);

			if (dado_Carga_Pais != null) {

				if (dado_Carga_Pais.moveToFirst()) {
					String sKey_Pais = dado_Carga_Pais.getString(dado_Carga_Pais.getColumnIndex("Codigo"));
					String sDescricao_Pais = dado_Carga_Pais.getString(dado_Carga_Pais.getColumnIndex("Descricao"));
					TBL_TabelaCD p = new TBL_TabelaCD(sKey_Pais, sDescricao_Pais);
					m_ctabCarga_Pais._setConteudo(p);
				}
				dado_Carga_Pais.close();
			}

			sSQL = "Select * from TabPais Where Codigo=? ";
			Cursor dado_Descarga_Pais = null;

			String[] args_Descarga_Pais = {dadosT.Descarga_Pais};

			dado_Descarga_Pais = dbtInicial.rawQuery_COLLATE( sSQL, args_Descarga_Pais);

			if (dado_Descarga_Pais != null) {

				if (dado_Descarga_Pais.moveToFirst()) {
					String sKey_Pais = dado_Descarga_Pais.getString(dado_Descarga_Pais.getColumnIndex("Codigo"));
					String sDescricao_Pais = dado_Descarga_Pais.getString(dado_Descarga_Pais.getColumnIndex("Descricao"));
					TBL_TabelaCD p = new TBL_TabelaCD(sKey_Pais, sDescricao_Pais);
					m_ctabDescarga_Pais._setConteudo(p);
				}
				dado_Descarga_Pais.close();
			}
			// +------------------------------------------------------------------------------------------------------------------+

			// CodPostal
			// Carga
			sSQL = "Select * from TabPostal Where Codigo=? ";

			String[] args_tCargaCodPostal = {dadosT.Carga_CodPostal};
			Cursor dado_CodPostal = null;

			dado_CodPostal = dbtInicial.rawQuery_COLLATE( sSQL, args_tCargaCodPostal);

			if (dado_CodPostal != null) {

				if (dado_CodPostal.moveToFirst()) {

					String sKey_CodPostal = dado_CodPostal.getString(dado_CodPostal.getColumnIndex("Codigo"));
					String sDescricao_CodPostal = dado_CodPostal.getString(dado_CodPostal.getColumnIndex("Descricao"));


					TBL_TabPostal p = new TBL_TabPostal(sKey_CodPostal, sDescricao_CodPostal);

					m_ctabCarga_CodPostal._setConteudo(p);
				}

				dado_CodPostal.close();

			}
			// Descarga
			sSQL = "Select * from TabPostal Where Codigo=? ";

			String[] args_tDescargaCodPostal = {dadosT.Descarga_CodPostal};
			dado_CodPostal = null;

			dado_CodPostal = dbtInicial.rawQuery_COLLATE( sSQL, args_tDescargaCodPostal);

			if (dado_CodPostal != null) {

				if (dado_CodPostal.moveToFirst()) {

					String sKey_CodPostal = dado_CodPostal.getString(dado_CodPostal.getColumnIndex("Codigo"));
					String sDescricao_CodPostal = dado_CodPostal.getString(dado_CodPostal.getColumnIndex("Descricao"));


					TBL_TabPostal p = new TBL_TabPostal(sKey_CodPostal, sDescricao_CodPostal);

					m_ctabDescarga_CodPostal._setConteudo(p);
				}

				dado_CodPostal.close();

			}

			// Tabela de CodPost do cliente
			sSQL = "Select * from TabPostal Where Codigo=? ";

			String[] args_tPostal = {m_cliente.CodPost};
			Cursor dado_Postal = null;

			dado_Postal = dbtInicial.rawQuery_COLLATE( sSQL, args_tPostal);

			if (dado_Postal != null) {

				if (dado_Postal.moveToFirst()) {
					String sKey_ExtPais = dado_Postal.getString(dado_Postal.getColumnIndex("Codigo"));
					String sDescricao_ExtPais = dado_Postal.getString(dado_Postal.getColumnIndex("Descricao"));
					TBL_TabPostal p = new TBL_TabPostal(sKey_ExtPais, sDescricao_ExtPais);
					m_ctabPesqCodPostal._setConteudo(p);
				}

				dado_Postal.close();
			}

			// CAE
			sSQL = "Select * from TabCAE Where Codigo=? ";

			String[] args_CAE = {m_tipo.getCAE()};
			Cursor dado_CAE = null;

			dado_CAE = dbtInicial.rawQuery_COLLATE( sSQL, args_CAE);

			if (dado_CAE != null) {

				if (dado_CAE.moveToFirst()) {
					String sKey_CAE = dado_CAE.getString(dado_CAE.getColumnIndex("Codigo"));
					String sDescricao_CAE = dado_CAE.getString(dado_CAE.getColumnIndex("Descricao"));
					int iCAEPrinc = dado_CAE.getInt(dado_CAE.getColumnIndex("CAEPrinc"));

					TBL_TabCAE p = new TBL_TabCAE(sKey_CAE, sDescricao_CAE, iCAEPrinc);
					m_ctabPesqCAE._setConteudo(p);
				}
				dado_CAE.close();
			}

			sSQL = "Select * from TabExpedicoes Where Codigo=? ";

			String[] args_Expedicao = {dadosT.ModoExpedicao};
			Cursor dado_Expedicao = null;

			dado_Expedicao = dbtInicial.rawQuery_COLLATE( sSQL, args_Expedicao);

			if (dado_Expedicao != null) {

				if (dado_Expedicao.moveToFirst()) {

					String sKey_Expedicao = dado_Expedicao.getString(dado_Expedicao.getColumnIndex("Codigo"));
					String sDescricao_Expedicao = dado_Expedicao.getString(dado_Expedicao.getColumnIndex("Descricao"));


					TBL_TabelaCD p = new TBL_TabelaCD(sKey_Expedicao, sDescricao_Expedicao);

					m_ctabCarga_Expedicao._setConteudo(p);


				}

				dado_Expedicao.close();

			}

			// Taken from the first totalizer row only. With no row it stays 0, and that allows the
			// general discount below.
			double    TOT_ValDesc = 0;

			sSQL = "Select TOT_DescFin from Totalizadores Limit 1";

			dtaTipos = dbtInicial.rawQuery_COLLATE(sSQL, null);
			if (dtaTipos == null) {
				TOT_ValDesc = 0;
			}
			else {

				if (dtaTipos.moveToFirst()) {
					TOT_ValDesc = dtaTipos.getDouble(dtaTipos.getColumnIndex("TOT_DescFin"));
				}
				dtaTipos.close();
			}

			if (iEDI == 1) {

				m_lo_EDI.setVisibility(View.VISIBLE);

				sSQL = "Select * from EDI_Clientes Limit 1";
				dtaTipos = dbtInicial.rawQuery_COLLATE(sSQL, null);

				if (dtaTipos != null) {

					if (dtaTipos.moveToFirst()) {

						String sTipoFicheiro = dtaTipos.getString(dtaTipos.getColumnIndex("TipoFicheiroExportar") );

						// Free-text fields allow 70 characters, or 150 when the export type is
						// exactly "XML". The comparison is case-sensitive, so "xml" gets 70.
						int iTamTextoLivre = 70;

						if (sTipoFicheiro.equals("XML")) {
							iTamTextoLivre = 150;
						}

						// Aplico filtro dinâmico com o tamanho máximo do tipo de ficheiro a exportar
						m_txtTextoLivre1_EDI.e_AddFilters(new InputFilter[] { new InputFilter.LengthFilter(iTamTextoLivre) });
						m_txtTextoLivre2_EDI.e_AddFilters(new InputFilter[] { new InputFilter.LengthFilter(iTamTextoLivre) });
						m_txtTextoLivre3_EDI.e_AddFilters(new InputFilter[] { new InputFilter.LengthFilter(iTamTextoLivre) });
						m_txtTextoLivre4_EDI.e_AddFilters(new InputFilter[] { new InputFilter.LengthFilter(iTamTextoLivre) });
						m_txtTextoLivre5_EDI.e_AddFilters(new InputFilter[] { new InputFilter.LengthFilter(iTamTextoLivre) });

						m_txtTextoLivre1_EDI.setText(dtaTipos.getString(dtaTipos.getColumnIndex("TextoLivre1")));
						m_txtTextoLivre2_EDI.setText(dtaTipos.getString(dtaTipos.getColumnIndex("TextoLivre2")));
						m_txtTextoLivre3_EDI.setText(dtaTipos.getString(dtaTipos.getColumnIndex("TextoLivre3")));
						m_txtTextoLivre4_EDI.setText(dtaTipos.getString(dtaTipos.getColumnIndex("TextoLivre4")));
						m_txtTextoLivre5_EDI.setText(dtaTipos.getString(dtaTipos.getColumnIndex("TextoLivre5")));

						boolean bPara_Carga = dtaTipos.getInt(dtaTipos.getColumnIndex("Para_TextoLivre")) == 1;
						m_txtTextoLivre1_EDI.setEnabled(bPara_Carga);
						m_txtTextoLivre2_EDI.setEnabled(bPara_Carga);
						m_txtTextoLivre3_EDI.setEnabled(bPara_Carga);
						m_txtTextoLivre4_EDI.setEnabled(bPara_Carga);
						m_txtTextoLivre5_EDI.setEnabled(bPara_Carga);

						m_txtReferencia1_EDI.setText(dtaTipos.getString(dtaTipos.getColumnIndex("Referencia1")));
						m_txtReferencia2_EDI.setText(dtaTipos.getString(dtaTipos.getColumnIndex("Referencia2")));
						m_txtReferencia3_EDI.setText(dtaTipos.getString(dtaTipos.getColumnIndex("Referencia3")));
						m_txtReferencia4_EDI.setText(dtaTipos.getString(dtaTipos.getColumnIndex("Referencia4")));
						m_txtReferencia5_EDI.setText(dtaTipos.getString(dtaTipos.getColumnIndex("Referencia5")));

						bPara_Carga = dtaTipos.getInt(dtaTipos.getColumnIndex("Para_Referencias")) == 1;
						m_txtReferencia1_EDI.setEnabled(bPara_Carga);
						m_txtReferencia2_EDI.setEnabled(bPara_Carga);
						m_txtReferencia3_EDI.setEnabled(bPara_Carga);
						m_txtReferencia4_EDI.setEnabled(bPara_Carga);
						m_txtReferencia5_EDI.setEnabled(bPara_Carga);

						String sRef = dtaTipos.getString(dtaTipos.getColumnIndex("RefNumeroEncomenda"));
						bPara_Carga = dtaTipos.getInt(dtaTipos.getColumnIndex("Para_RefNumeroEncomenda")) == 1;
						m_txtRefNumeroEncomenda_EDI.setText( sRef );
						m_txtRefNumeroEncomenda_EDI.setEnabled(bPara_Carga);

						// O número de encomenda do cliente, se existir, prevalece
						if (sNumEncCli_EDI.trim().length() > 0) {
							m_txtRefNumeroEncomenda_EDI.setText(sNumEncCli_EDI);
						}

						sRef = dtaTipos.getString(dtaTipos.getColumnIndex("RefNumeroFactura"));
						bPara_Carga = dtaTipos.getInt(dtaTipos.getColumnIndex("Para_RefNumeroFactura")) == 1;
						m_txtRefNumeroFactura_EDI.setText( sRef );
						m_txtRefNumeroFactura_EDI.setEnabled(bPara_Carga);

						sRef = dtaTipos.getString(dtaTipos.getColumnIndex("NumeroAvisoExpedicao"));
						bPara_Carga = dtaTipos.getInt(dtaTipos.getColumnIndex("Para_NumeroAvisoExpedicao")) == 1;
						m_txtNumeroAvisoExpedicao_EDI.setText( sRef );
						m_txtNumeroAvisoExpedicao_EDI.setEnabled(bPara_Carga);

						sRef = dtaTipos.getString(dtaTipos.getColumnIndex("CodigoLocalEntrega"));
						bPara_Carga = dtaTipos.getInt(dtaTipos.getColumnIndex("Para_CodigoLocalEntrega")) == 1;
						m_txtCodigoLocalEntrega_EDI.setText( sRef );

						// When the template's delivery location is blank after trimming, the
						// client's own code fills it in.
						if (m_txtCodigoLocalEntrega_EDI.getText().toString().trim().length() == 0) {
							m_txtCodigoLocalEntrega_EDI.setText( sCodigoLocalEntrega_EDI );
						}

						m_txtCodigoLocalEntrega_EDI.setEnabled(bPara_Carga);

						sRef = dtaTipos.getString(dtaTipos.getColumnIndex("FormaPagamento"));
						bPara_Carga = dtaTipos.getInt(dtaTipos.getColumnIndex("Para_FormaPagamento")) == 1;
						m_txtFormaPagamento_EDI.setText( sRef );
						m_txtFormaPagamento_EDI.setEnabled(bPara_Carga);

						sRef = dtaTipos.getString(dtaTipos.getColumnIndex("TipoDesconto"));
						bPara_Carga = dtaTipos.getInt(dtaTipos.getColumnIndex("Para_TipoDesconto")) == 1;
						m_txtTipoDesconto_EDI.setText( sRef );
						m_txtTipoDesconto_EDI.setEnabled(bPara_Carga);

						sRef = dtaTipos.getString(dtaTipos.getColumnIndex("TipoPercentagem"));
						bPara_Carga = dtaTipos.getInt(dtaTipos.getColumnIndex("Para_TipoPercentagem")) == 1;
						m_txtTipoPercentagem_EDI.setText( sRef );
						m_txtTipoPercentagem_EDI.setEnabled(bPara_Carga);

						sRef = dtaTipos.getString(dtaTipos.getColumnIndex("CodigoPais"));
						bPara_Carga = dtaTipos.getInt(dtaTipos.getColumnIndex("Para_CodigoPais")) == 1;
						m_txtCodigoPais_EDI.setText( sRef );
						m_txtCodigoPais_EDI.setEnabled(bPara_Carga);

						// Carga
						sRef = dtaTipos.getString(dtaTipos.getColumnIndex("CargaLocal"));
						bPara_Carga = dtaTipos.getInt(dtaTipos.getColumnIndex("Para_Carga")) == 1;
						m_txtCargaLocal_EDI.setText( sRef );
						m_txtCargaLocal_EDI.setEnabled(bPara_Carga);

						sRef = dtaTipos.getString(dtaTipos.getColumnIndex("CargaData"));

						// "--" marks an unset date and is replaced by today in yyyy-MM-dd form.
						if (sRef.trim().equals("--")) {
							sRef = Funcoes.string_getCurrentDate("yyyy-MM-dd");
						}

						m_edatCargaData_EDI.setText( sRef );
						m_edatCargaData_EDI.setEnabled(bPara_Carga);

						// Descarga
						sRef = dtaTipos.getString(dtaTipos.getColumnIndex("DescargaLocal"));
						bPara_Carga = dtaTipos.getInt(dtaTipos.getColumnIndex("Para_Descarga")) == 1;
						m_txtDescargaLocal_EDI.setText( sRef );
						m_txtDescargaLocal_EDI.setEnabled(bPara_Carga);

						sRef = dtaTipos.getString(dtaTipos.getColumnIndex("DescargaData"));

						if (sRef.trim().equals("--")) {
							sRef = Funcoes.string_getCurrentDate("yyyy-MM-dd");
						}

						m_edatDescargaData_EDI.setText( sRef );
						m_edatDescargaData_EDI.setEnabled(bPara_Carga);

						// Inicializo as datas de carga e descarga com a data do dia.
						String sData = Funcoes.string_getCurrentDate("yyyy-MM-dd");

						// These two calls run after the CargaData and DescargaData values above,
						// so both EDI dates always end as today's date, whatever the EDI_Clientes
						// row held.
						m_edatCargaData_EDI.e_setDataAMD(sData);
						m_edatDescargaData_EDI.e_setDataAMD(sData);

						// Inicializo o departamento_EDI com o campo departamento_EDI do cliente
						m_txtDepartamento_EDI.setText(sDepartamento_EDI);

						// Inicializo o codigoFornecedor_EDI com o campo codigoFornecedor_EDI do cliente
						m_txtCodigoFornecedor_EDI.setText(sCodigoFornecedor_EDI);

						// Inicializo EAN_Facturar_EDI com o campo EAN_Facturar_EDI do cliente
						m_txtEAN_Facturar_EDI.setText(sEAN_Facturar_EDI);



					}

					dtaTipos.close();
				}

			}

			// Autofacturação - Só mostro as datas se houver facturas em autofacturação.

			boolean bHaAutoFac = false;

			// The AutoFact table may not exist in the file, so it is checked before querying. One
			// row is enough to show the section.
			if (ExisteTabela(dbtInicial, "AutoFact")) {

				sSQL = "Select * from AutoFact";
				dtaTipos = dbtInicial.rawQuery_COLLATE(sSQL, null);

				if (dtaTipos != null) {
					bHaAutoFac = dtaTipos.moveToFirst();
					dtaTipos.close();
				}

			}

			if (bHaAutoFac) {

				// The range runs from one year before today up to today.
				GregorianCalendar cal = new GregorianCalendar();

				cal.add(Calendar.YEAR, -1);

				m_dataini_autofac.e_setDataAMD(Funcoes.string_GetAMDFromCalendar(cal));

				m_datafim_autofac.e_setDataNow();

				m_lo_AutoFac.setVisibility(View.VISIBLE);

				CarregaDocs_AutoFact();

			}
			else {
				m_lo_AutoFac.setVisibility(View.GONE);
			}

			dbtInicial.close();

			m_carga_armazem = dadosT.Carga_Armazem;
			m_txtCarga_ArmazemDescricao.setText(dadosT.Carga_ArmazemDescricao);
			m_txtCarga_Localizacao.setText(dadosT.Carga_Localizacao);
			// This is the last call on the postal code and country controls. It comes after the
			// lookups that set them from TabPostal and TabPais, with the plain code from
			// DadosTransporte.
			m_ctabCarga_CodPostal._setConteudo(dadosT.Carga_CodPostal);
			m_txtCarga_Rua.setText(dadosT.Carga_Rua);
			m_txtCarga_Policia.setText(dadosT.Carga_Policia);
			m_txtCarga_Morada.setText(dadosT.Carga_Morada);
			m_txtCarga_Localidade.setText(dadosT.Carga_Localidade);
			m_txtCarga_Distrito.setText(dadosT.Carga_Distrito);
			m_ctabCarga_Pais._setConteudo(dadosT.Carga_Pais);

			m_descarga_armazem = dadosT.Descarga_Armazem;
			m_txtDescarga_ArmazemDescricao.setText(dadosT.Descarga_ArmazemDescricao);
			m_txtDescarga_Localizacao.setText(dadosT.Descarga_Localizacao);
			m_ctabDescarga_CodPostal._setConteudo(dadosT.Descarga_CodPostal);
			m_txtDescarga_Rua.setText(dadosT.Descarga_Rua);
			m_txtDescarga_Policia.setText(dadosT.Descarga_Policia);
			m_txtDescarga_Morada.setText(dadosT.Descarga_Morada);
			m_txtDescarga_Localidade.setText(dadosT.Descarga_Localidade);
			m_txtDescarga_Distrito.setText(dadosT.Descarga_Distrito);
			m_ctabDescarga_Pais._setConteudo(dadosT.Descarga_Pais);

			m_txtDescarga_EntregaID.setText(dadosT.Descarga_EntregaID);

			m_edatData_Inicio.e_setDataAMD(dadosT.Data_Inicio);
			m_ehorHora_Inicio.e_setHoraHH_MM(dadosT.Hora_Inicio);
			m_edatData_Fim.e_setDataAMD(dadosT.Data_Fim);
			m_ehorHora_Fim.e_setHoraHH_MM(dadosT.Hora_Fim);

			m_edatData_Recepcao.e_setDataAMD(dadosT.Data_Recepcao);
			m_edatData_Entrega.e_setDataAMD(dadosT.Data_Entrega);

			// Amount given starts equal to the document total, and the change is reset to 0
			// further down, so the form opens with nothing owed back.
			m_evalEntregou.e_setValor(m_totaldoc);
			m_evalTotalDocumento.e_setValor(m_totaldoc);

			m_txtContribuinte.setText(m_cliente.Contribuinte);


			m_txtDeferencia.setText(m_cliente.Deferencia);

			m_txtNome.setText(m_cliente.Descricao);
			m_txtMorada.setText(m_cliente.Morada);
			m_txtLocal.setText(m_cliente.Local);

			m_dataencerramento.e_setDataAMD(m_sdata);
			m_txtTipo.setText(m_tipo.Codigo);
			m_txtDescTipo.setText(m_tipo.Descricao);

			m_txtTipo.setEnabled(false);
			m_txtDescTipo.setEnabled(false);

			m_txtNumero.setEnabled(m_tipo.Mov_PodeMexerNumero);

			// Observações
			m_txtObsGeral.setText(m_armazem.ObsGerais);

			m_butCalculos.setEnabled(false);

			// Desativo os controlos de desconto Financeiro Geral
			m_evalDescFinalPerc.setEnabled(false);
			m_evalDescFinalVal.setEnabled(false);
			m_evalTotalDocumento.setEnabled(false);

			// Só permito o desconto geral se os totalizadores não tiverem desconto financeiro
			if (TOT_ValDesc == 0) {
				if (MainMod.config_UtilConfGeral.ParaDescGeralTotal == 1) {
					m_evalDescFinalPerc.setEnabled(false);
					m_evalDescFinalVal.setEnabled(false);
					m_evalTotalDocumento.setEnabled(true);
					m_butCalculos.setEnabled(true);
				}
				if (MainMod.config_UtilConfGeral.ParaDescGeral.equals("1")) {
					// Preencho com o desconto geral do cliente, se existir.
					m_evalTotalDocumento.setEnabled(false);
					m_evalDescFinalPerc.setEnabled(true);
					m_evalDescFinalVal.setEnabled(true);
					m_butCalculos.setEnabled(true);
					String sDescni = MainMod.config_UtilConfGeral.DescGeral;
					if (MainMod.config_UtilConfGeral.ParaDescGeralTotal == 0) {
						// DescGeral "1", "2" or "3" picks Desconto1, Desconto2 or Desconto3. Any
						// other value leaves the percentage as it was.
						if (sDescni.equals("1")) {
							m_evalDescFinalPerc.e_setValor(m_cliente.Desconto1);
						}
						else if (sDescni.equals("2")) {
							m_evalDescFinalPerc.e_setValor(m_cliente.Desconto2);
						}
						else if (sDescni.equals("3")) {
							m_evalDescFinalPerc.e_setValor(m_cliente.Desconto3);
						}
					}
				}

			}

			// Cargas
			if (!MainMod.config_UtilConfGeral.ParaCargas.equals("1")) {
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
				m_butPesqMatriculas.setEnabled(false);

				m_txtMatricula.setEnabled(false);
				m_butPesqMatriculas.setEnabled(false);

			}
			// Descargas
			if (MainMod.config_UtilConfGeral.ParaDescargas != 1) {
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
			// Inverter
			if (MainMod.config_UtilConfGeral.ParaDescargas == 0 || MainMod.config_UtilConfGeral.ParaCargas.equals("0")) {
				m_butInverter.setEnabled(false);
			}
			else if (MainMod.config_UtilConfGeral.ParaDescargas == 1) {
			}
			else {
				m_butInverter.setEnabled(false);
			}
			// Data e hora
			if (MainMod.config_UtilConfGeral.ParaCargas_DH != 1) {
				m_edatData_Inicio.setEnabled(false);
				m_ehorHora_Inicio.setEnabled(false);
				m_edatData_Fim.setEnabled(false);
				m_ehorHora_Fim.setEnabled(false);
			}
			// Hidden by default and shown only while the unloading fields are enabled and visible.
			// This must run after the ParaDescargas block that may disable them.
			m_butInverter.setVisibility(View.GONE);

			if (m_txtDescarga_ArmazemDescricao.isEnabled() && m_txtDescarga_ArmazemDescricao.isEnabled()
							&& m_txtDescarga_ArmazemDescricao.getVisibility() == View.VISIBLE && m_txtDescarga_Localizacao.getVisibility() == View.VISIBLE) {
				m_butInverter.setVisibility(View.VISIBLE);
			}

			// Only ParaData "1" keeps the closing date editable.
			if (MainMod.config_UtilConfGeral.ParaData.equals("1")) {
			}
			else {
				m_dataencerramento.setEnabled(false);
			}

			// <editor-fold desc="Cond. Pagamento">--------------------------------------------------------------------------------

			if (MainMod.config_UtilConfGeral.paraCondPag == 1) {
			}
			else {
				m_eintCondPag.setEnabled(false);
			}

			// </editor-fold>

			// <editor-fold desc="Observações">--------------------------------------------------------------------------------

			if (MainMod.config_UtilConfGeral.ParaObsExtrato == 1) {
			}
			else {
				m_txtObsExtrato.setEnabled(false);
			}

			if (MainMod.config_UtilConfGeral.ParaObsGerais == 1) {
			}
			else {
				// Observações Gerais
				m_txtObsGeral.setEnabled(false);
				m_butPesqObsGeral.setEnabled(false);
			}
			// </editor-fold>

			if (MainMod.config_UtilConfGeral.ParaFormaPag != 1) {
				m_ctabPagaComoSel.setEnabled(false);
			}

			// Guardo os valores iniciais dos dados do cliente
			tDeferencia = m_txtDeferencia.getText().toString();
			tMorada = m_txtMorada.getText().toString();
			tLocal = m_txtLocal.getText().toString();
			tCodPost = m_ctabPesqCodPostal._getConteudo();

			m_evalTroco.e_setValor(0.0);

			// Scrolls back to the top once every field is filled.
			m_vsbMain.scrollTo(0, 0);


			String sKey;

			sKey = "FS_FAC_" + MainMod.WS_Service_SQLDataBase + "_" + MainMod.config_Utilizador;

			// This runs after the FS types taken from FaturaCli1_Fecho, so it is the later of the
			// two contents set on each control. The key is per database and user: database "DB1"
			// and user "U1" give "FS_FAC_DB1_U1".
			m_ctabTipoMov_FS_Venda._setConteudo( Funcoes.string_GetSettings_String(m_ctx, sKey));

			sKey = "FS_REC_" + MainMod.WS_Service_SQLDataBase + "_" + MainMod.config_Utilizador;

			m_ctabTipoMov_FS_Recibo._setConteudo( Funcoes.string_GetSettings_String(m_ctx, sKey));


		}
	}

}
