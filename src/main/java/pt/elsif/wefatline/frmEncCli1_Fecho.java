/*
 * Runs the closing step of a customer order. It receives a customer code, order number and date,
 * loads the customer and the order's closing data, and lets the user review delivery and billing
 * details, tax-exemption reasons and optional EDI references before sending the close to the
 * server. onCreate wires the views and starts LoadInicial. Its background work fetches the
 * customer into m_cliente and calls the closing-init service with m_dbname_ini; its onPostExecute
 * then reads MsgErro, and CarregaControls reads CliMovEnc, MotivosIseIva and EncCli0Ini, from that
 * local database to fill the form and show or hide sections. Continuar runs a local exemption
 * check, then a server validation, and only on success does WeFatLine_EncCli1_FechoDoc send the
 * close. A successful close ends the activity with RESULT_OK and the returned document type,
 * number and year.
 */
package pt.elsif.wefatline;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.util.List;

public class frmEncCli1_Fecho extends EActivity{
	Context m_ctx;
	
	/**
	 * Shared by both tasks: each onPreExecute creates a new dialog here and the matching
	 * onPostExecute dismisses it, so only one task should run at a time.
	 */
	EProgressDialog m_pgdialog;
	ProgressBar m_pgLoading;
	LinearLayout m_loMain;
	
	String m_scliente;
	String m_numencomenda="";
	String m_data="";
	/**
	 * Local database name passed to the closing-init service and opened in onPostExecute and
	 * CarregaControls. It is also used to preload exemption reasons in MostraEscondeMotivoIseIva.
	 */
	String m_dbname_ini = "EncCliFecho_Ini.db3";
	
	VerticalScrollView m_vsbMain;
	LinearLayout m_loDadosCliente, m_loMotivosIsencao, m_lomoradaalternativa;
	EBotao m_butContinuar,m_butCancelar;
	EPicBotao m_butPesqObsGeral;
	
	ETextBox m_txtNome,m_txtDeferencia, m_txtMorada, m_txtLocal, m_txtContribuinte, m_txtNumEnc, m_txtRefInterna, m_txtObsGeral;
	ECheckBox m_chkDeixaEncomendaAberta;
	
	TBL_Clientes m_cliente;
	CTabPesqMaquinasNew m_ctabMaquina;
	CTabPesqDefaultNew m_ctabPesqPais;
	CTabPesqPostalNew m_ctabPesqCodPostal;
	CTabPesqClientesMoradasNew m_ctabPesqClientesMoradas_Fact;
	
	/**
	 * Exemption slot n pairs m_txtCodigoMotivon, which holds the VAT code, with m_ctabPesqMotivon,
	 * which holds the chosen reason code; slots 1 to 6 are handled identically.
	 */
	ETextBox m_txtCodigoMotivo1,m_txtCodigoMotivo2,m_txtCodigoMotivo3,m_txtCodigoMotivo4,m_txtCodigoMotivo5,m_txtCodigoMotivo6;
	CTabPesqMotivosIseIvaNew m_ctabPesqMotivo1,m_ctabPesqMotivo2,m_ctabPesqMotivo3,m_ctabPesqMotivo4,m_ctabPesqMotivo5,m_ctabPesqMotivo6;			

	private LinearLayout m_lo_EDI;
	private ETextBox m_txtRefNumeroEncomenda_EDI, m_txtCodigoFornecedor_EDI, m_txtEAN_Facturar_EDI;
	
	
	/**
	 * The three bundle keys must match those read in onCreate; a caller that omits any of them
	 * leaves the matching field at its default.
	 */
	public static Intent GetBaseIntent(Context packageContext, String scliente, String numencomenda, String data) {
        Intent i = new Intent(packageContext,frmEncCli1_Fecho.class);
        Bundle b = new Bundle();
        b.putString("Cliente", scliente);
        b.putString("NumEncomenda", numencomenda);
        b.putString("Data", data);
        i.putExtras(b);
        return i;
    }
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frmenccli1_fecho);
		MainMod.Aplica_Gradientes_Activity(frmEncCli1_Fecho.this, R.id.base_lo,true);
		
		m_ctx = this;
		
        // Missing extras leave m_numencomenda and m_data as "", but m_scliente stays null.
        Bundle extras = getIntent().getExtras(); 
        if(extras !=null)
        {
            if (extras.containsKey("Cliente")){
            	m_scliente = extras.getString("Cliente");
            }
            if (extras.containsKey("NumEncomenda")){
            	m_numencomenda= extras.getString("NumEncomenda");
            }
            if (extras.containsKey("Data")){
            	m_data= extras.getString("Data");
            }
        }
		m_vsbMain = (VerticalScrollView) findViewById(R.id.frmEncCli1_Fecho_vsbMain);
		
		/**
		 * Campos de WF EDI
		 */
		this.m_lo_EDI = (LinearLayout) findViewById(R.id.frmEncCli1_Fecho_lo_EDI);
		// Kept hidden until CarregaControls reads the EDI flag from EncCli0Ini.
		this.m_lo_EDI.setVisibility(View.GONE);
		
		this.m_txtRefNumeroEncomenda_EDI = (ETextBox) this.findViewById(R.id.frmEncCli1_Fecho_txtRefNumeroEncomenda_EDI);
		this.m_txtCodigoFornecedor_EDI = (ETextBox) this.findViewById(R.id.frmEncCli1_Fecho_txtCodigoFornecedor_EDI);
		this.m_txtEAN_Facturar_EDI = (ETextBox) this.findViewById(R.id.frmEncCli1_Fecho_txtEAN_Facturar_EDI);
		
		//para ter um scroll central e as listviews scrollam independentemente
		m_vsbMain._setScrollableListviews(false);
		
		
		
		m_pgLoading = (ProgressBar) findViewById(R.id.frmEncCli1_Fecho_pgLoading);
		m_pgLoading.setVisibility(View.GONE);
		m_loMain = (LinearLayout) findViewById(R.id.frmEncCli1_Fecho_loMain);
		m_loDadosCliente = (LinearLayout) findViewById(R.id.frmEncCli1_Fecho_loDadosCliente);
		// These sections start visible; CarregaControls later sets their final visibility from the
		// loaded data.
		m_loDadosCliente.setVisibility(View.VISIBLE);
		m_lomoradaalternativa = (LinearLayout)findViewById(R.id.frmEncCli1_Fecho_loMoradaAlternativa);
		m_lomoradaalternativa.setVisibility(View.VISIBLE);
		m_txtNumEnc =(ETextBox)findViewById(R.id.frmEncCli1_Fecho_txtNumero);
		m_txtNumEnc.setText(m_numencomenda);
		// Display only: the number sent to the server comes from m_numencomenda, not from this
		// box.
		m_txtNumEnc.setEnabled(false);
		
		m_chkDeixaEncomendaAberta = (ECheckBox) findViewById(R.id.frmEncCli1_Fecho_chkDeixarEncomendaAberto);
		m_txtRefInterna =(ETextBox)findViewById(R.id.frmEncCli1_Fecho_txtRefInterna);
		
		m_loMotivosIsencao = (LinearLayout) findViewById(R.id.frmEncCli1_Fecho_loMotivosIsencao);
		m_loMotivosIsencao.setVisibility(View.VISIBLE);
		m_txtCodigoMotivo1 = (ETextBox)findViewById(R.id.frmEncCli1_Fecho_txtCodIva1Motivo1);
		m_txtCodigoMotivo2 = (ETextBox)findViewById(R.id.frmEncCli1_Fecho_txtCodIva1Motivo2);
		m_txtCodigoMotivo3 = (ETextBox)findViewById(R.id.frmEncCli1_Fecho_txtCodIva1Motivo3);
		m_txtCodigoMotivo4 = (ETextBox)findViewById(R.id.frmEncCli1_Fecho_txtCodIva1Motivo4);
		m_txtCodigoMotivo5 = (ETextBox)findViewById(R.id.frmEncCli1_Fecho_txtCodIva1Motivo5);
		m_txtCodigoMotivo6 = (ETextBox)findViewById(R.id.frmEncCli1_Fecho_txtCodIva1Motivo6);
		m_ctabPesqMotivo1 = (CTabPesqMotivosIseIvaNew)findViewById(R.id.frmEncCli1_Fecho_ctabPesqMotivo1);
		// All six reason lookups search "motivosiseiva.db3", while a reason preset by the server
		// is loaded from m_dbname_ini in MostraEscondeMotivoIseIva.
		m_ctabPesqMotivo1._Init(m_ctx, false,true,false,"motivosiseiva.db3");
		m_ctabPesqMotivo2 = (CTabPesqMotivosIseIvaNew)findViewById(R.id.frmEncCli1_Fecho_ctabPesqMotivo2);
		m_ctabPesqMotivo2._Init(m_ctx, false,true,false,"motivosiseiva.db3");
		m_ctabPesqMotivo3 = (CTabPesqMotivosIseIvaNew)findViewById(R.id.frmEncCli1_Fecho_ctabPesqMotivo3);
		m_ctabPesqMotivo3._Init(m_ctx, false,true,false,"motivosiseiva.db3");
		m_ctabPesqMotivo4 = (CTabPesqMotivosIseIvaNew)findViewById(R.id.frmEncCli1_Fecho_ctabPesqMotivo4);
		m_ctabPesqMotivo4._Init(m_ctx, false,true,false,"motivosiseiva.db3");
		m_ctabPesqMotivo5 = (CTabPesqMotivosIseIvaNew)findViewById(R.id.frmEncCli1_Fecho_ctabPesqMotivo5);
		m_ctabPesqMotivo5._Init(m_ctx, false,true,false,"motivosiseiva.db3");
		m_ctabPesqMotivo6 = (CTabPesqMotivosIseIvaNew)findViewById(R.id.frmEncCli1_Fecho_ctabPesqMotivo6);
		m_ctabPesqMotivo6._Init(m_ctx, false,true,false,"motivosiseiva.db3");
		
		
		m_txtObsGeral=(ETextBox)findViewById(R.id.frmEncCli1_Fecho_txtObsGeral);
		
		
		m_txtContribuinte=(ETextBox)findViewById(R.id.frmEncCli1_Fecho_txtContribuinte);
		m_txtDeferencia=(ETextBox)findViewById(R.id.frmEncCli1_Fecho_txtDeferencia);
		m_txtNome=(ETextBox)findViewById(R.id.frmEncCli1_Fecho_txtNome);
		m_txtMorada=(ETextBox)findViewById(R.id.frmEncCli1_Fecho_txtMorada);
		m_txtLocal=(ETextBox)findViewById(R.id.frmEncCli1_Fecho_txtLocal);
		
		m_ctabMaquina = (CTabPesqMaquinasNew)findViewById(R.id.frmEncCli1_Fecho_ctabMaquina);
		m_ctabMaquina._Init(m_ctx, false,true,false);
		
		m_ctabPesqPais = (CTabPesqDefaultNew)findViewById(R.id.frmEncCli1_Fecho_ctabPesqPais);
		m_ctabPesqPais._Init(m_ctx, "TabPais", "Países",true,true,false);
		m_ctabPesqPais._SetInicialText("País - Clique para selecionar");
		
		m_ctabPesqCodPostal = (CTabPesqPostalNew)findViewById(R.id.frmEncCli1_Fecho_ctabPesqCodPostal);
		m_ctabPesqCodPostal._Init(m_ctx,true,true,false);
		
		m_ctabPesqClientesMoradas_Fact = (CTabPesqClientesMoradasNew)findViewById(R.id.frmEncCli1_Fecho_ctabPesqClientesMoradas_Fact);
		// Filtered by m_scliente, so the customer code from the extras must already be read at
		// this point.
		m_ctabPesqClientesMoradas_Fact._Init(m_ctx, m_scliente,"N", false,true,false, "clientesmoradas.db3");
		m_ctabPesqClientesMoradas_Fact._SetInicialText("Morada Alternativa de Faturação - Clique para selecionar");
		m_ctabPesqClientesMoradas_Fact.setOnClicouListener(new CTabPesqClientesMoradasNew.onClicouListener() {
			@Override
			public void onClicou(TBL_ClientesMoradas moradas) {
				// A blank code means the user cleared the alternative address. The fields then
				// revert to the values captured at the end of CarregaControls; before that runs
				// they are "" and tCodPost is null.
				if (!moradas.Codigo.trim().equals("")){
					m_txtDeferencia.setText(moradas.Deferencia);
					m_txtMorada.setText(moradas.Morada);
					m_txtLocal.setText(moradas.Local);
					m_ctabPesqCodPostal._setConteudo(moradas.CodPost);
				}else{
					m_txtDeferencia.setText(tDeferencia);
					m_txtMorada.setText(tMorada);
					m_txtLocal.setText(tLocal);
					m_ctabPesqCodPostal._setConteudo(tCodPost);
				}
			}
		});

		m_butContinuar = (EBotao)findViewById(R.id.frmEncCli1_Fecho_butContinuar);
		
		m_butContinuar.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){		
				// Any click goes through the local check first, and the server is only contacted
				// if that check passes.
				validacoes_locais();
			}
		});

		m_butCancelar = (EBotao)findViewById(R.id.frmEncCli1_Fecho_butCancelar);
		
		m_butCancelar.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){	
				// Cancel returns no data; the caller only sees RESULT_CANCELED.
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		
		m_butPesqObsGeral = (EPicBotao)findViewById(R.id.frmEncCli1_Fecho_butPesqObsGeral);
		m_butPesqObsGeral.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				// A new lookup is built on every press. Picking an entry with a blank code leaves
				// the current observation text unchanged.
				CTabPesqObsLinNew ctpoln = new CTabPesqObsLinNew(m_ctx);       
				ctpoln._Init(m_ctx,false,false,false);
				ctpoln.setOnClicouListener(new CTabPesqObsLinNew.onClicouListener(){ 	                	
					@Override
					public void onClicou(TBL_ObsLin obslin){	
						if (obslin.Codigo.trim().length()>0){
							m_txtObsGeral.setText(obslin.Observa);
						}
					}
				});
				ctpoln._ShowPesquisa();
			}
		});
		
		// Started last so that every view used by onPostExecute and CarregaControls is already
		// assigned.
		LoadInicial l=new LoadInicial();
        l.execute();
	}
	
	//=====================================================================
	private void  validacoes_locais(){
		// Stops before any server call when a visible exemption slot has no reason.
		if (!ValidaMotivosIsencao()){
			return;
		}
		
		validacoes_servidor();
	}
	//=====================================================================
	boolean ValidaMotivosIsencao(){
		 //verdadeiro se valido
		//-------------
		boolean resultado=true;
		
		// If the whole exemption section is hidden, no slot is required and the check passes.
		if (m_loMotivosIsencao.getVisibility() != View.VISIBLE){
			return true;
		}
		
		// Every visible slot is checked without an early exit, so one alert covers any number of
		// empty slots. For example, slots 1 and 3 visible with only 3 empty gives false and a
		// single alert.
		if (m_ctabPesqMotivo1.getVisibility()==View.VISIBLE){
			if (m_ctabPesqMotivo1._getConteudo().Codigo.trim().length() == 0){
				resultado=false;
			}
		}
		if (m_ctabPesqMotivo2.getVisibility()==View.VISIBLE){
			if (m_ctabPesqMotivo2._getConteudo().Codigo.trim().length() == 0){
				resultado=false;
			}
		}
		if (m_ctabPesqMotivo3.getVisibility()==View.VISIBLE){
			if (m_ctabPesqMotivo3._getConteudo().Codigo.trim().length() == 0){
				resultado=false;
			}
		}
		if (m_ctabPesqMotivo4.getVisibility()==View.VISIBLE){
			if (m_ctabPesqMotivo4._getConteudo().Codigo.trim().length() == 0){
				resultado=false;
			}
		}
		if (m_ctabPesqMotivo5.getVisibility()==View.VISIBLE){
			if (m_ctabPesqMotivo5._getConteudo().Codigo.trim().length() == 0){
				resultado=false;
			}
		}
		if (m_ctabPesqMotivo6.getVisibility()==View.VISIBLE){
			if (m_ctabPesqMotivo6._getConteudo().Codigo.trim().length() == 0){
				resultado=false;
			}
		}
		if (!resultado){
			EAlert m_alert = new EAlert(m_ctx);
			m_alert.e_ShowInfoAlert("Atenção", "Tem que preencher os motivos de isenção!", "OK", null);
		}
		
		return resultado;
	}
	//=====================================================================
	
	private void validacoes_servidor(){
		
		// When boolresult is false the listener does nothing, so the form stays open for the user
		// to correct it.
		ServiceValidacoes m_valida_documento = new ServiceValidacoes(m_ctx);
		m_valida_documento.setOnValidouListener(new ServiceValidacoes.onValidouListener() {
			
			@Override
			public void onValidou(String strresult, boolean boolresult) {
				if (boolresult){

					String cMotivo_ISE_IVA1 = "";
					String cMotivo_ISE_IVA2 = "";
					String cMotivo_ISE_IVA3 = "";
					String cMotivo_ISE_IVA4 = "";
					String cMotivo_ISE_IVA5 = "";
					String cMotivo_ISE_IVA6 = "";
					//-----------------------------------------------------
					if (m_txtCodigoMotivo1.getText().toString().trim().length() > 0){
						cMotivo_ISE_IVA1 = m_txtCodigoMotivo1.getText().toString() + ";" + m_ctabPesqMotivo1._getConteudo().Codigo;
					}
					if (m_txtCodigoMotivo2.getText().toString().trim().length() > 0){
						cMotivo_ISE_IVA2 = m_txtCodigoMotivo2.getText().toString() + ";" + m_ctabPesqMotivo2._getConteudo().Codigo;
					}
					if (m_txtCodigoMotivo3.getText().toString().trim().length() > 0){
						cMotivo_ISE_IVA3 = m_txtCodigoMotivo3.getText().toString() + ";" + m_ctabPesqMotivo3._getConteudo().Codigo;
					}
					if (m_txtCodigoMotivo4.getText().toString().trim().length() > 0){
						cMotivo_ISE_IVA4 = m_txtCodigoMotivo4.getText().toString() + ";" + m_ctabPesqMotivo4._getConteudo().Codigo;
					}
					if (m_txtCodigoMotivo5.getText().toString().trim().length() > 0){
						cMotivo_ISE_IVA5 = m_txtCodigoMotivo5.getText().toString() + ";" + m_ctabPesqMotivo5._getConteudo().Codigo;
					}
					if (m_txtCodigoMotivo6.getText().toString().trim().length() > 0){
						cMotivo_ISE_IVA6 = m_txtCodigoMotivo6.getText().toString() + ";" + m_ctabPesqMotivo6._getConteudo().Codigo;
					}
							
					 // Arguments follow the constructor order. The checkbox becomes 1 when checked
					 // and 0 otherwise.
					 WeFatLine_EncCli1_FechoDoc wefatline_encclifecho = new WeFatLine_EncCli1_FechoDoc(m_ctx,
											   (m_chkDeixaEncomendaAberta.isChecked()?1:0),
													   m_data, 
													   m_numencomenda, 
													   m_txtRefInterna.getText().toString(), 
													   m_ctabMaquina._getConteudo().Codigo, 
													   m_txtObsGeral.getText().toString(),
													   m_txtContribuinte.getText().toString(), 
													   m_cliente.Codigo, 
													   m_txtDeferencia.getText().toString(), 
													   m_txtNome.getText().toString(), 
													   m_txtMorada.getText().toString(), 
													   m_txtLocal.getText().toString(), 
													   m_ctabPesqCodPostal._getConteudo().Codigo, 
													   m_ctabPesqPais._getConteudo().Codigo, 
													   m_ctabPesqClientesMoradas_Fact._getConteudo().Codigo,
													   cMotivo_ISE_IVA1,
													   cMotivo_ISE_IVA2,
													   cMotivo_ISE_IVA3,
													   cMotivo_ISE_IVA4,
													   cMotivo_ISE_IVA5,
													   cMotivo_ISE_IVA6,
													   m_txtRefNumeroEncomenda_EDI.getText().toString(),
													   m_txtCodigoFornecedor_EDI.getText().toString(),
													   m_txtEAN_Facturar_EDI.getText().toString() 		 
											  );
					wefatline_encclifecho.execute();
					
				}
				
			}
		});
		
		// The check string names the server checks to run. Reason codes from all six lookups are
		// sent, including those of hidden slots, followed by the order number.
		m_valida_documento.Valida("Encerramento da Encomenda","","","", m_cliente.Codigo,m_data, 0, "", "", "", "", 0, 0, 0, 0, 0, "", "", m_txtContribuinte.getText().toString(),m_ctabPesqPais._getConteudo().Codigo
				, "validamotivoise;prodnaopermitidos_encomendas;",0,"","",
				//isencao	
				m_ctabPesqMotivo1._getConteudo().Codigo,
				m_ctabPesqMotivo2._getConteudo().Codigo,
				m_ctabPesqMotivo3._getConteudo().Codigo,
				m_ctabPesqMotivo4._getConteudo().Codigo,
				m_ctabPesqMotivo5._getConteudo().Codigo,
				m_ctabPesqMotivo6._getConteudo().Codigo,
				"","",0,"","","","","","","","",m_numencomenda);
	}
	
	//======================================================
	private String tDeferencia ="";
	/**
	 * tDeferencia, tMorada, tLocal and tCodPost keep the address loaded from CliMovEnc, captured
	 * at the end of CarregaControls, so that clearing the alternative billing address restores it.
	 */
	private String tMorada ="";
	private String tLocal ="";
	private TBL_TabPostal tCodPost;
	//---------------
	private void MostraEscondeMotivoIseIva(int indice,String codigomotivo,double taxa, String motivo, String validade){
		// Sets up one exemption slot. It shows or hides the pair, optionally presets and locks the
		// reason sent by the server, and always writes the VAT code into the slot's text box.
		String m_msgErro = "";
		String msgcompleta = "";
		boolean bVisible;
		String strquebra = "\r\n";
		//visibilidade
		if (codigomotivo.trim().length() >0){
			// A slot is visible only when its VAT code is non-blank and taxa is exactly 0. For
			// example, code "4" with taxa 0 is shown, and code "" is hidden whatever the rate.
			if (taxa == 0){
				bVisible=true;
			}else{
				bVisible=false;
			}		
		}else{
			bVisible=false;
		}
		// indice values 1 to 6 select a slot; any other value changes nothing, so rows past the
		// sixth are ignored.
		if (indice == 1){
			if (bVisible){
				m_txtCodigoMotivo1.setVisibility(View.VISIBLE);
				m_ctabPesqMotivo1.setVisibility(View.VISIBLE);
				// A preset reason is loaded from m_dbname_ini and checked against validade. If the
				// check returns no message the lookup is locked; a blank reason leaves the lookup
				// enabled so the user can pick one.
				if (motivo.trim().length()>0){
					m_ctabPesqMotivo1._setConteudo(motivo, m_dbname_ini);
					m_msgErro = MainMod.ValidaMotivoIseIva(validade, m_ctabPesqMotivo1, false);
					if (m_msgErro.length() > 0){
						// Messages are joined with CR LF, and a message already collected is not
						// added again.
						if ((m_msgErro.trim().length()>0) && (!msgcompleta.contains(m_msgErro))){
							if (msgcompleta.length() > 0){
								msgcompleta= msgcompleta + strquebra;
							}
							msgcompleta= msgcompleta + m_msgErro;
						}
					}else{
						//porque pode já ter vindo do servidor
						m_ctabPesqMotivo1.setEnabled(false);
					}
				}else{
					m_ctabPesqMotivo1.setEnabled(true);
				}
			}else{
				m_txtCodigoMotivo1.setVisibility(View.GONE);
				m_ctabPesqMotivo1.setVisibility(View.GONE);
			}
			// Written for hidden slots too; with taxa 0 a hidden slot's code is blank, so
			// validacoes_servidor sends "" for it.
			m_txtCodigoMotivo1.setText(codigomotivo);
		}else if (indice == 2){
			// Slots 2 to 6 repeat slot 1's steps on their own pair of controls, so a change to one
			// branch must be repeated in all six.
			if (bVisible){
				m_txtCodigoMotivo2.setVisibility(View.VISIBLE);
				m_ctabPesqMotivo2.setVisibility(View.VISIBLE);
				if (motivo.trim().length()>0){
					m_ctabPesqMotivo2._setConteudo(motivo, m_dbname_ini);
					m_msgErro = MainMod.ValidaMotivoIseIva(validade, m_ctabPesqMotivo2, false);
					if (m_msgErro.length() > 0){
						if ((m_msgErro.trim().length()>0) && (!msgcompleta.contains(m_msgErro))){
							if (msgcompleta.length() > 0){
								msgcompleta= msgcompleta + strquebra;
							}
							msgcompleta= msgcompleta + m_msgErro;
						}
					}else{
						//porque pode já ter vindo do servidor
						m_ctabPesqMotivo2.setEnabled(false);
					}
				}else{
					m_ctabPesqMotivo2.setEnabled(true);
				}
			}else{
				m_txtCodigoMotivo2.setVisibility(View.GONE);
				m_ctabPesqMotivo2.setVisibility(View.GONE);
			}
			m_txtCodigoMotivo2.setText(codigomotivo);
		}else if (indice == 3){
			if (bVisible){
				m_txtCodigoMotivo3.setVisibility(View.VISIBLE);
				m_ctabPesqMotivo3.setVisibility(View.VISIBLE);
				if (motivo.trim().length()>0){
					m_ctabPesqMotivo3._setConteudo(motivo, m_dbname_ini);
					m_msgErro = MainMod.ValidaMotivoIseIva(validade, m_ctabPesqMotivo3, false);
					if (m_msgErro.length() > 0){
						if ((m_msgErro.trim().length()>0) && (!msgcompleta.contains(m_msgErro))){
							if (msgcompleta.length() > 0){
								msgcompleta= msgcompleta + strquebra;
							}
							msgcompleta= msgcompleta + m_msgErro;
						}
					}else{
						//porque pode já ter vindo do servidor
						m_ctabPesqMotivo3.setEnabled(false);
					}
				}else{
					m_ctabPesqMotivo3.setEnabled(true);
				}
			}else{
				m_txtCodigoMotivo3.setVisibility(View.GONE);
				m_ctabPesqMotivo3.setVisibility(View.GONE);
			}
			m_txtCodigoMotivo3.setText(codigomotivo);
		}else if (indice == 4){
			if (bVisible){
				m_txtCodigoMotivo4.setVisibility(View.VISIBLE);
				m_ctabPesqMotivo4.setVisibility(View.VISIBLE);
				if (motivo.trim().length()>0){
					m_ctabPesqMotivo4._setConteudo(motivo, m_dbname_ini);
					m_msgErro = MainMod.ValidaMotivoIseIva(validade, m_ctabPesqMotivo4, false);
					if (m_msgErro.length() > 0){
						if ((m_msgErro.trim().length()>0) && (!msgcompleta.contains(m_msgErro))){
							if (msgcompleta.length() > 0){
								msgcompleta= msgcompleta + strquebra;
							}
							msgcompleta= msgcompleta + m_msgErro;
						}
					}else{
						//porque pode já ter vindo do servidor
						m_ctabPesqMotivo4.setEnabled(false);
					}
				}else{
					m_ctabPesqMotivo4.setEnabled(true);
				}
			}else{
				m_txtCodigoMotivo4.setVisibility(View.GONE);
				m_ctabPesqMotivo4.setVisibility(View.GONE);
			}
			m_txtCodigoMotivo4.setText(codigomotivo);
		}else if (indice == 5){
			if (bVisible){
				m_txtCodigoMotivo5.setVisibility(View.VISIBLE);
				m_ctabPesqMotivo5.setVisibility(View.VISIBLE);
				if (motivo.trim().length()>0){
					m_ctabPesqMotivo5._setConteudo(motivo, m_dbname_ini);
					m_msgErro = MainMod.ValidaMotivoIseIva(validade, m_ctabPesqMotivo5, false);
					if (m_msgErro.length() > 0){
						if ((m_msgErro.trim().length()>0) && (!msgcompleta.contains(m_msgErro))){
							if (msgcompleta.length() > 0){
								msgcompleta= msgcompleta + strquebra;
							}
							msgcompleta= msgcompleta + m_msgErro;
						}
					}else{
						//porque pode já ter vindo do servidor
						m_ctabPesqMotivo5.setEnabled(false);
					}
				}else{
					m_ctabPesqMotivo5.setEnabled(true);
				}
			}else{
				m_txtCodigoMotivo5.setVisibility(View.GONE);
				m_ctabPesqMotivo5.setVisibility(View.GONE);
			}
			m_txtCodigoMotivo5.setText(codigomotivo);
		}else if (indice == 6){
			if (bVisible){
				m_txtCodigoMotivo6.setVisibility(View.VISIBLE);
				m_ctabPesqMotivo6.setVisibility(View.VISIBLE);
				if (motivo.trim().length()>0){
					m_ctabPesqMotivo6._setConteudo(motivo, m_dbname_ini);
					m_msgErro = MainMod.ValidaMotivoIseIva(validade, m_ctabPesqMotivo6, false);
					if (m_msgErro.length() > 0){
						if ((m_msgErro.trim().length()>0) && (!msgcompleta.contains(m_msgErro))){
							if (msgcompleta.length() > 0){
								msgcompleta= msgcompleta + strquebra;
							}
							msgcompleta= msgcompleta + m_msgErro;
						}
					}else{
						//porque pode já ter vindo do servidor
						m_ctabPesqMotivo6.setEnabled(false);
					}
				}else{
					m_ctabPesqMotivo6.setEnabled(true);
				}
			}else{
				m_txtCodigoMotivo6.setVisibility(View.GONE);
				m_ctabPesqMotivo6.setVisibility(View.GONE);
			}
			m_txtCodigoMotivo6.setText(codigomotivo);
		}
		
		

		//ErroValidades
		if (msgcompleta.trim().length() > 0){
		}
				
	}
	//***********************************************************************
	private void prepara_para_imprimir_doc(String tipo, String numero, String ano){
		// Returns the issued document to the caller under the keys Cliente, Tipo, Numero and Ano,
		// then closes the form.
		Intent resultIntent = new Intent();
        Bundle b=new Bundle();
		b.putString("Cliente", m_cliente.Codigo);
		b.putString("Tipo", tipo);
		b.putString("Numero", numero);
		b.putString("Ano", ano);
		resultIntent.putExtras(b);
		setResult(RESULT_OK,resultIntent);
        finish();
        return;
	}
	//***********************************************************************
	private class LoadInicial extends EAsyncTask<Void, Void , RetDiversos> {
	    /**
	     * Holds the text of the last MsgErro row shown.
	     */
	    String mensagem="";
	    protected void onPreExecute() {
	    	super.onPreExecute();
	    	m_pgLoading.setVisibility(View.VISIBLE);
	    	// Non-cancellable wait dialog shown while the customer and closing data load.
	    	m_pgdialog=EProgressDialog.e_CreateProgressDialog(m_ctx, false,"Aguarde por favor","Carregando dados...");
	    }
		@Override
		protected RetDiversos doInBackground(Void... params) {
			RetDiversos result = null;
			try{
				// The same connection object is used for both server calls in this task.
				ServiceConnect ws= new ServiceConnect(frmEncCli1_Fecho.this,m_ctx,MainMod.WS_Service_ServerAddress);
	            //================================================================	            
				//Codigo;Descricao;Diversos;Deferencia;Morada;Local;CodPost;Contribuinte;Vendedor;Desconto1;Desconto2;Desconto3;PagaComo; CondPag; ClienteIRS;
			    //DescricaoOutra;Pais;TaxaAgravamento;SujeitoPassivo; FitoFarma_NAplicador; FitoFarma_DataValidade;DecTotalGeral;ArreTotalGeral; Cobrador
			    // as plicas do codigo sao duplicadas para nao quebrar o literal SQL
			    String scliente_sql = (m_scliente == null ? null : m_scliente.replace("'", "''"));
			    result = ws.Get_Server_Data_XML("TBL_Clientes", "Select Codigo,Descricao,Diversos,Deferencia,Morada,Local,CodPost,Contribuinte,Vendedor,Desconto1,Desconto2,Desconto3,PagaComo, CondPag, ClienteIRS,DescricaoOutra,Pais,TaxaAgravamento,SujeitoPassivo, FitoFarma_NAplicador, FitoFarma_DataValidade,DecTotalGeral,ArreTotalGeral, Cobrador "
			    				+" from Clientes Where Codigo='"+scliente_sql+"'");

		        // Only the first parsed row is used; an empty list leaves m_cliente null, which
		        // onPostExecute treats as a failure.
		        if (	result.boolResult == true){
		        	List<TBL_Clientes> lTBL=ws.parseSoapXml(result.retMsg, "TBL_Clientes", TBL_Clientes.class);
		        	if (lTBL.size() > 0){
		        		m_cliente = lTBL.get(0);
	        		}
		        }
		        
				// The returned result is this call's result. The client query above only fills
				// m_cliente; when it stays null, onPostExecute closes the form.
				result = ws.WeFatLine_EncCli1_Fecho_Ini(m_dbname_ini,m_scliente,m_numencomenda);   
			}catch(Exception err){
				// The exception may come after the customer query already assigned result, so that
				// object is reused. String.valueOf gives "null" when the exception has no message.
				if (result == null) result = new RetDiversos();
				result.boolResult=false;
				result.retMsg=err.getMessage();
				result.strResult=String.valueOf(err.getMessage());
			}		
	        return result;
	    }
	    protected void onPostExecute(RetDiversos result){
	    	super.onPostExecute(result);
	    	m_pgLoading.setVisibility(View.GONE);
	    	if (m_pgdialog!=null) m_pgdialog.e_dismiss(); 
	    	// There are two failure cases: the init service reports false, or it succeeds but no
	    	// customer was loaded. In both, clicking the alert finishes the activity.
	    	if (!result.boolResult || m_cliente == null){
	    		String msgErro = !result.boolResult ? result.strResult : "Não foi possível carregar o cliente " + m_scliente;
	    		EAlert m_alert = new EAlert(m_ctx);
		  		m_alert.setOnClicouListener(new EAlert.onClicouListener(){
				 	@Override
					public void Clicou(Context ctx,int res,String titulo,String texto,String btext,Object obj){
				 		finish();
				 	}                
				});
		  		m_alert.e_ShowInfoAlert("Atenção", msgErro+".", "Ok", null);
		  		return;
	    	}
	    	// *********************************************************************************************************************************
			// *** Apresenta as msgsERRO recebidas
			// ***
			DB_Transf db1 = new DB_Transf(m_ctx, m_dbname_ini);               // Open DB
			db1.open();	
			Cursor cursorM = null;	
	        try {	        			        	
	        	// Each non-blank row in MsgErro gets its own alert, so several messages appear as
	        	// several dialogs.
	        	cursorM = db1.rawQuery_COLLATE("Select * from MsgErro ", null);
				if (cursorM != null) {
					while (cursorM.moveToNext()) {
						mensagem = cursorM.getString(cursorM.getColumnIndex("Msg"));
						EAlert m_alert = new EAlert(m_ctx);
						if (mensagem.trim().length()>0){
							m_alert.e_ShowInfoAlert("Atenção", mensagem+ ".", "Ok", null);
						}
					}
					cursorM.close();
				}
				cursorM=null;
				// Errors while reading MsgErro are swallowed so that the form still loads.
				db1.close();
			} catch (Exception ex) {
			}
	        
	        //Controls
	        CarregaControls();
	    }
        /**
         * Runs on the UI thread from onPostExecute after the check that m_cliente is not null, and
         * reads the local tables in a fixed order.
         */
        private void CarregaControls() {
        	int bUsaLOMoradas=0;
        	int iUsaEDI=0;
        	
        	// Any Diversos value other than "0" shows the editable customer data block.
        	if (!m_cliente.Diversos.equals("0")){
        		m_loDadosCliente.setVisibility(View.VISIBLE);
			}else{
				m_loDadosCliente.setVisibility(View.GONE);
			}
        	//------------------------------
        	DB_Transf db1 = new DB_Transf(m_ctx, m_dbname_ini);               // Open DB
			db1.open();	
			Cursor cursor = null;
			//CliMovEnc
	        cursor = db1.rawQuery_COLLATE("Select * from CliMovEnc ", null);
			if (cursor != null) {
				// Only the first CliMovEnc row is used; with no row the fields keep their layout
				// values. The country comes from m_cliente.Pais, not from this table.
				if (cursor.moveToFirst()) {
					m_txtRefInterna.setText(cursor.getString(cursor.getColumnIndex("RefInterna")));
					m_ctabMaquina._setConteudo(cursor
							.getString(cursor.getColumnIndex("Maquina")));
					m_txtObsGeral.setText(cursor.getString(cursor.getColumnIndex("Observa")));
					m_txtNome.setText(cursor.getString(cursor.getColumnIndex("Descricao")));
					m_txtDeferencia.setText(cursor.getString(cursor.getColumnIndex("Deferencia")));
					m_txtMorada.setText(cursor.getString(cursor.getColumnIndex("Morada")));
					m_txtLocal.setText(cursor.getString(cursor.getColumnIndex("Local")));
					m_ctabPesqCodPostal._setConteudo(cursor.getString(cursor.getColumnIndex("CodPostal")));
					m_ctabPesqPais._setConteudo(m_cliente.Pais);
					m_txtContribuinte.setText(cursor.getString(cursor.getColumnIndex("Contribuinte")));
					//campos de WF EDI
					m_txtRefNumeroEncomenda_EDI.setText(cursor.getString(cursor.getColumnIndex("NumEncCliente_EDI")));
					m_txtCodigoFornecedor_EDI.setText(cursor.getString(cursor.getColumnIndex("CodigoFornecedor_EDI")));
					m_txtEAN_Facturar_EDI.setText(cursor.getString(cursor.getColumnIndex("EAN_Facturar_EDI")));
				}
				cursor.close();
			}
			//=============================================================
			//Motivos de isen\u00e7\u00e3o
			boolean bMotivoIsencao=false;
        	
        	// Ordered by IvaTabVenda, so slot numbers follow that order. x starts at 1 for the
        	// first row.
        	cursor = db1.rawQuery_COLLATE("Select * from MotivosIseIva order by IvaTabVenda",null);  	
			if (cursor != null) {
				int x=0;
				while (cursor.moveToNext()) {
					x++;
					String cIvaTabVenda = cursor.getString(cursor.getColumnIndex("IvaTabVenda"));
					String cMotivoIseIva = cursor.getString(cursor.getColumnIndex("MotivoIseIva"));
					
					if (!bMotivoIsencao){
						if (cIvaTabVenda.trim().length()>0){
							bMotivoIsencao=true;
						}
					}
					// A fixed rate of 0 is passed, so visibility depends only on whether
					// IvaTabVenda is blank; a fixed validity string is used for the preset reason
					// check.
					MostraEscondeMotivoIseIva(x, cIvaTabVenda, 0, cMotivoIseIva, "2100-01-01");
				}
				cursor.close();
			}
			// Shown if any row has a non-blank VAT code. For example, two rows with blank codes
			// hide the section, and ValidaMotivosIsencao then passes.
			if (bMotivoIsencao){
				m_loMotivosIsencao.setVisibility(View.VISIBLE);
			}else{
				m_loMotivosIsencao.setVisibility(View.GONE);
			}
			cursor = null;
			
			//EncCli0Ini
	        cursor = db1.rawQuery_COLLATE("Select * from EncCli0Ini ", null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					// Each flag above 0 shows its section; with no EncCli0Ini row both stay 0 and
					// both sections are hidden.
					bUsaLOMoradas = cursor.getInt(cursor.getColumnIndex("TemMoradasAlt"));
					iUsaEDI = cursor.getInt(cursor.getColumnIndex("EDI"));
				}
				cursor.close();
			}
			if (bUsaLOMoradas>0){
				m_lomoradaalternativa.setVisibility(View.VISIBLE);
			}else{
				m_lomoradaalternativa.setVisibility(View.GONE);
			}
			
			if (iUsaEDI>0){
				m_lo_EDI.setVisibility(View.VISIBLE);
			}else{
				m_lo_EDI.setVisibility(View.GONE);
			}
			
			
			// Unless ParaObsGerais is exactly 1, both typing and picking a general observation are
			// disabled.
			if (MainMod.config_UtilConfGeral.ParaObsGerais!=1){
				m_txtObsGeral.setEnabled(false);
				m_butPesqObsGeral.setEnabled(false);
			}
			//########
			//por causa das moradas alternativas de Fatura\u00e7\u00e3o
			tDeferencia = m_txtDeferencia.getText().toString();
			tMorada = m_txtMorada.getText().toString();
			tLocal = m_txtLocal.getText().toString();
			tCodPost = m_ctabPesqCodPostal._getConteudo();
			db1.close();
	    }// fim controls      
	}
	//***********************************************************************
	//***********************************************************************
	//***********************************************************************


	//***********************************************************************

	private class WeFatLine_EncCli1_FechoDoc extends
	EAsyncTask<Void, Void, RetDiversos> {

		/**
		 * The task keeps the values read when it was constructed, so later edits to the form do
		 * not change what is sent.
		 */
		private Context mCtx;
		private String mcliente;
		private String mdefere;
		private String mrefinterna;
		private String mmaquina;
		private String mnome;
		private String mmorada;
		private String mlocal;
		private String mcodpostal;
		private String mpais;
		private String mcontribuinte;
		private String mobsgerais;
		private int mdeixaencomendaemaberto;
		private String mnumeroencomenda;
		private String mdata;
		private String mchave_motivo_ise_1;
		private String mchave_motivo_ise_2;
		private String mchave_motivo_ise_3;
		private String mchave_motivo_ise_4;
		private String mchave_motivo_ise_5;
		private String mchave_motivo_ise_6;
		private String mcodigomorada;
		//
		private String mRefNumeroEncomenda_EDI;
		private String mCodigoFornecedor_EDI;
		private String mEAN_Facturar_EDI;
		

		public WeFatLine_EncCli1_FechoDoc(
				Context ctx, //1
				int deixaencomendaemaberto,
				String data,
				String numeroencomenda,
				String refinterna,
				String maquina,
				String obsgerais,
				String contribuinte,
				String cliente,
				String defere, 
				String nome, 
				String morada, 
				String local, 
				String codpostal,
				String pais,
				String codigomorada,
				String chave_motivo_ise_1, 
				String chave_motivo_ise_2, 
				String chave_motivo_ise_3, 
				String chave_motivo_ise_4, //20
				String chave_motivo_ise_5, 
				String chave_motivo_ise_6,
				String RefNumeroEncomenda_EDI,
				String CodigoFornecedor_EDI,
				String EAN_Facturar_EDI
				
				
				){
			this.mCtx = ctx;
			this.mRefNumeroEncomenda_EDI = RefNumeroEncomenda_EDI;
			this.mCodigoFornecedor_EDI = CodigoFornecedor_EDI;
			this.mEAN_Facturar_EDI = EAN_Facturar_EDI;
			//####
			this.mdeixaencomendaemaberto = deixaencomendaemaberto;
			this.mdata = data;
			this.mnumeroencomenda = numeroencomenda;
			this.mobsgerais = obsgerais;
			this.mcontribuinte=contribuinte;
			this.mcliente = cliente;
			this.mdefere = defere;
			this.mnome = nome;
			this.mmorada= morada;
			this.mlocal= local;
			this.mcodpostal = codpostal;
			this.mpais= pais;
			this.mchave_motivo_ise_1 = chave_motivo_ise_1;
			this.mchave_motivo_ise_2= chave_motivo_ise_2;
			this.mchave_motivo_ise_3= chave_motivo_ise_3;
			this.mchave_motivo_ise_4 = chave_motivo_ise_4;
			this.mchave_motivo_ise_5= chave_motivo_ise_5;
			this.mchave_motivo_ise_6= chave_motivo_ise_6;
			this.mmaquina = maquina;
			this.mcodigomorada = codigomorada;
			this.mrefinterna = refinterna;
		}

		protected void onPreExecute() {
			super.onPreExecute();
			m_pgLoading.setVisibility(View.VISIBLE);
			// Non-cancellable dialog shown while the close is saved on the server.
			m_pgdialog = EProgressDialog.e_CreateProgressDialog(m_ctx, false,"Aguarde por favor", "Gravando dados...");
		}

		@Override
		protected RetDiversos doInBackground(Void... params) {
			RetDiversos result = null;
			try {
				ServiceConnect ws = new ServiceConnect(frmEncCli1_Fecho.this,m_ctx,MainMod.WS_Service_ServerAddress);

				// Server argument order differs from the constructor: the number comes before the
				// date, and the machine before the internal reference. m_numencomenda is only set
				// in onCreate, so it equals mnumeroencomenda.
				result = ws.WeFatLine_EncCli1_FechoDoc(
												  this.mdeixaencomendaemaberto,
												  m_numencomenda, 
												  this.mdata, 
												  this.mmaquina, 
												  this.mrefinterna, 
												  this.mcliente,
												  this.mdefere, 
												  this.mnome, 
												  this.mmorada, 
												  this.mlocal, 
												  this.mcodpostal,
												  this.mpais,
												  this.mcontribuinte,
												  this.mobsgerais,
												  this.mchave_motivo_ise_1,
												  this.mchave_motivo_ise_2,
												  this.mchave_motivo_ise_3,
												  this.mchave_motivo_ise_4,
												  this.mchave_motivo_ise_5,
												  this.mchave_motivo_ise_6,
												  this.mcodigomorada,
												  mRefNumeroEncomenda_EDI,
												  mCodigoFornecedor_EDI,
												  mEAN_Facturar_EDI
													);
			} catch (Exception err) {
				// Only strResult is set, which is the field onPostExecute reads on failure.
				if (result == null) result = new RetDiversos();
				result.boolResult = false;
				result.strResult = String.valueOf(err.getMessage());
			}
			return result;
		}

		@Override
		protected void onPostExecute(RetDiversos result) {
			super.onPostExecute(result);
			m_pgLoading.setVisibility(View.GONE);
			if (m_pgdialog!=null) m_pgdialog.e_dismiss(); 
			// On failure the form stays open. Every "exp_" is removed from the message, so
			// "exp_Stock" is shown as "Stock.".
			if (!result.boolResult){
				String msg="";
				EAlert m_alert = new EAlert(m_ctx);
				m_alert.setOnClicouListener(new EAlert.onClicouListener(){
				 @Override
				 public void Clicou(Context ctx,int res,String titulo,String texto,String btext,Object obj){
				 	//vazio
				 }                
				});
				msg=result.strResult.replace("exp_", "");
				m_alert.e_ShowInfoAlert("Atenção", msg+".", "Ok", null);      	
				return;
			}

			if (result.boolResult){
				String mensagem="";
				String tipo="";
				String numero="";
				String ano="";
				// Recebe resultado que se pretende
				String[] strData = result.strResult.split("<@>", -1);
				String[] strRecebeuDoc = strData[0].split(";");
				//antes do try e catch de seguida
				tipo="";
				numero="";
				ano="";
				// Missing fields stay "" through the caught exception. For example, "FT;123" gives
				// tipo "FT", numero "123" and ano "".
				try {
					//Tipo;Numero;Ano
					tipo=strRecebeuDoc[0];
					numero=strRecebeuDoc[1];
					ano=strRecebeuDoc[2];
				} catch (Exception e) {
				}

				String[] strEncEncomenda = strData[1].split(";");
				String strEncomenda = strData[2];
				String strEmailSucesso = strData[3];
				// The first four characters are dropped, so "ENC 000123" shows "000123". A trimmed
				// text of four characters or fewer adds no message.
				if (strEncomenda.trim().length() > 4) {
					mensagem=mensagem+"Encomenda nº: \r\n"+strEncomenda.substring(4)+"\r\n\r\n";
				}
				// With a message, the result is only returned after the user clicks OK on the
				// alert; otherwise it is returned at once.
				if (mensagem.length() > 0) {
					final String ftipo=tipo;
					final String fnumero=numero;
					final String fano=ano;
					EAlert m_alert = new EAlert(m_ctx);
					m_alert.setOnClicouListener(new EAlert.onClicouListener() {
						@Override
						public void Clicou(Context ctx, int res, String titulo,
								String texto, String btext, Object obj) {
							prepara_para_imprimir_doc(ftipo,fnumero,fano);
						}
					});
					m_alert.e_ShowInfoAlert(
							"Envio do Documento à AT (Webservice)", mensagem,
							"OK", null);
				} else {
					prepara_para_imprimir_doc(tipo,numero,ano);
				}



			}
		}// fim Post
	}


}
// ########################################################################
