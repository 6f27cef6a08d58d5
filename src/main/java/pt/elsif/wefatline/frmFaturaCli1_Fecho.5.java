package pt.elsif.wefatline;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Screen that returns a document's identifiers and total to the activity that started it, and
 * manages up to six VAT exemption reason slots.
 */
public class frmFaturaCli1_Fecho extends EActivity
{
	double m_totaldoc;
	CTabPesqDefaultNew m_ctabPesqPais,m_ctabDescarga_Pais;
	CTabPesqPostalNew m_ctabPesqCodPostal,m_ctabDescarga_CodPostal;
	EValor m_evalEntregou;
	ETextBox m_txtDescarga_Morada,m_txtDescarga_Localidade,
					 m_txtMorada,m_txtLocal,m_txtDescarga_Distrito,
					 m_txtDescarga_Rua,m_txtDescarga_Policia;
	ETextBox m_txtCodigoMotivo1,m_txtCodigoMotivo2,m_txtCodigoMotivo3,m_txtCodigoMotivo4,
					 m_txtCodigoMotivo5,m_txtCodigoMotivo6;
	CTabPesqMotivosIseIvaNew m_ctabPesqMotivo1,m_ctabPesqMotivo2,m_ctabPesqMotivo3,
					 						 m_ctabPesqMotivo4,m_ctabPesqMotivo5,m_ctabPesqMotivo6;
	LinearLayout m_loMotivosIsencao;
	Context m_ctx;
	
	private void prepara_para_imprimir_doc(String p_tipoFac,String p_numeroFac,String p_dataDoc,String p_Cliente,String p_tipoRec,String p_NumeroRec) 
	{
		Intent intent=new Intent();
	 	Bundle b=new Bundle();
	 	// The total is read from m_totaldoc at call time, so it must be set before this runs.
	 	double xTotaldoc=m_totaldoc;
	 	
	 	b.putString("Tipo_FAC", p_tipoFac);
	 	b.putString("Numero_FAC", p_numeroFac);
	 	b.putString("Data", p_dataDoc);
	 	b.putString("Cliente", p_Cliente);
	 	b.putString("Tipo_REC",p_tipoRec);
	 	b.putString("Numero_REC",p_NumeroRec);
	 	b.putDouble("TotalDoc",xTotaldoc);
	 	intent.putExtras(b);
		// The extras reach the caller only through this result. finish() ends the screen, so
		// nothing after it should expect the activity to stay open.
		setResult(Activity.RESULT_OK,intent);
		finish();
		return;
	}
	
	private void CopiaDadosCliente2Descarga()
	{
		m_txtDescarga_Morada.setText(m_txtMorada.getText().toString());
		m_txtDescarga_Localidade.setText(m_txtLocal.getText().toString());
		// The unloading district below comes from the same postal-code lookup, so both stay
		// consistent with the copied postal code.
		m_ctabDescarga_CodPostal._setConteudo(m_ctabPesqCodPostal._getConteudo().Codigo);
		m_ctabDescarga_Pais._setConteudo(m_ctabPesqPais._getConteudo().Codigo);
		m_txtDescarga_Distrito.setText(m_ctabPesqCodPostal._getConteudo().Distrito);
		// Street and door number have no client-side source and are cleared, not kept from a
		// previous entry.
		m_txtDescarga_Rua.setText("");
		m_txtDescarga_Policia.setText("");
	}
	
	private void MostraEscondeMotivoIseIva(int p_numMotivo,String p_motivo_Codigo,double p_motivo_Percentagem,String cTitulo,String pCaminhoGlobalDBFastSystem)
	{
		boolean rExemptoIva=false;
		// A slot counts as exempt only when its code is non-blank and its rate is exactly 0. For
		// example, a code with rate 0 is shown, the same code with rate 23 is hidden, and a blank
		// code with rate 0 is hidden.
		if(p_motivo_Codigo.trim().length() > 0 && p_motivo_Percentagem == 0)
			rExemptoIva = true;
		
		String retMsg 	= "",
				   crLf 		= "\r\n";
		
		// Slots 1 to 6 map to the six code/lookup pairs. Any other number changes nothing.
		if(p_numMotivo == 1)
		{
			if(rExemptoIva)
			{
				m_txtCodigoMotivo1.setVisibility(View.VISIBLE);
				m_ctabPesqMotivo1.setVisibility(View.VISIBLE);
				if(cTitulo.trim().length()>0)
				{
					// The lookup is filled before validation because ValidaMotivoIseIva is passed
					// the lookup itself, not the title.
					m_ctabPesqMotivo1._setConteudo(cTitulo,"Fecho_Ini.db3");
					String retObs=MainMod.ValidaMotivoIseIva(pCaminhoGlobalDBFastSystem,m_ctabPesqMotivo1,false);
					// An empty validation message locks the lookup on the preset reason. A
					// non-empty one leaves it as it was, so the user can still change it.
					if(retObs.length()>0)
					{
						if(retObs.trim().length()>0 && !"".contains(retObs)) {retMsg += (retMsg.length() > 0 ? crLf : "" ) + retObs;}
					} 
					else
						m_ctabPesqMotivo1.setEnabled(false);
				}
				else
					m_ctabPesqMotivo1.setEnabled(true);
			}
			else
			{
				m_txtCodigoMotivo1.setVisibility(View.GONE);
				m_ctabPesqMotivo1.setVisibility(View.GONE);
			}
			// The raw code is written even when the slot is hidden, so the text field always
			// mirrors the caller's value.
			m_txtCodigoMotivo1.setText(p_motivo_Codigo);
		}
		else if(p_numMotivo == 2)
		{
			if(rExemptoIva)
			{
				m_txtCodigoMotivo2.setVisibility(View.VISIBLE);
				m_ctabPesqMotivo2.setVisibility(View.VISIBLE);
				if(cTitulo.trim().length()>0)
				{
					m_ctabPesqMotivo2._setConteudo(cTitulo,"Fecho_Ini.db3");
					String retObs=MainMod.ValidaMotivoIseIva(pCaminhoGlobalDBFastSystem,m_ctabPesqMotivo2,false);
					if(retObs.length()>0)
					{
						if(retObs.trim().length()>0 && !"".contains(retObs)) {retMsg += (retMsg.length() > 0 ? crLf : "" ) + retObs;}
					} 
					else
						m_ctabPesqMotivo2.setEnabled(false);
				}
				else
					m_ctabPesqMotivo2.setEnabled(true);
			}
			else
			{
				m_txtCodigoMotivo2.setVisibility(View.GONE);
				m_ctabPesqMotivo2.setVisibility(View.GONE);
			}
			m_txtCodigoMotivo2.setText(p_motivo_Codigo);
		}
		else if(p_numMotivo == 3)
		{
			if(rExemptoIva)
			{
				m_txtCodigoMotivo3.setVisibility(View.VISIBLE);
				m_ctabPesqMotivo3.setVisibility(View.VISIBLE);
				if(cTitulo.trim().length()>0)
				{
					m_ctabPesqMotivo3._setConteudo(cTitulo,"Fecho_Ini.db3");
					String retObs=MainMod.ValidaMotivoIseIva(pCaminhoGlobalDBFastSystem,m_ctabPesqMotivo3,false);
					if(retObs.length()>0)
					{
						if(retObs.trim().length()>0 && !"".contains(retObs)) {retMsg += (retMsg.length() > 0 ? crLf : "" ) + retObs;}
					} 
					else
						m_ctabPesqMotivo3.setEnabled(false);
				}
				else
					m_ctabPesqMotivo3.setEnabled(true);
			}
			else
			{
				m_txtCodigoMotivo3.setVisibility(View.GONE);
				m_ctabPesqMotivo3.setVisibility(View.GONE);
			}
			m_txtCodigoMotivo3.setText(p_motivo_Codigo);
		}
		if(p_numMotivo == 4)
		{
			if(rExemptoIva)
			{
				m_txtCodigoMotivo4.setVisibility(View.VISIBLE);
				m_ctabPesqMotivo4.setVisibility(View.VISIBLE);
				if(cTitulo.trim().length()>0)
				{
					m_ctabPesqMotivo4._setConteudo(cTitulo,"Fecho_Ini.db3");
					String retObs=MainMod.ValidaMotivoIseIva(pCaminhoGlobalDBFastSystem,m_ctabPesqMotivo4,false);
					if(retObs.length()>0)
					{
						if(retObs.trim().length()>0 && !"".contains(retObs)) {retMsg += (retMsg.length() > 0 ? crLf : "" ) + retObs;}
					} 
					else
						m_ctabPesqMotivo4.setEnabled(false);
				}
				else
					m_ctabPesqMotivo4.setEnabled(true);
			}
			else
			{
				m_txtCodigoMotivo4.setVisibility(View.GONE);
				m_ctabPesqMotivo4.setVisibility(View.GONE);
			}
			m_txtCodigoMotivo4.setText(p_motivo_Codigo);
		}
		if(p_numMotivo == 5)
		{
			if(rExemptoIva)
			{
				m_txtCodigoMotivo5.setVisibility(View.VISIBLE);
				m_ctabPesqMotivo5.setVisibility(View.VISIBLE);
				if(cTitulo.trim().length()>0)
				{
					m_ctabPesqMotivo5._setConteudo(cTitulo,"Fecho_Ini.db3");
					String retObs=MainMod.ValidaMotivoIseIva(pCaminhoGlobalDBFastSystem,m_ctabPesqMotivo5,false);
					if(retObs.length()>0)
					{
						if(retObs.trim().length()>0 && !"".contains(retObs)) {retMsg += (retMsg.length() > 0 ? crLf : "" ) + retObs;}
					} 
					else
						m_ctabPesqMotivo5.setEnabled(false);
				}
				else
					m_ctabPesqMotivo5.setEnabled(true);
			}
			else
			{
				m_txtCodigoMotivo5.setVisibility(View.GONE);
				m_ctabPesqMotivo5.setVisibility(View.GONE);
			}
			m_txtCodigoMotivo5.setText(p_motivo_Codigo);
		}
		if(p_numMotivo == 6)
		{
			if(rExemptoIva)
			{
				m_txtCodigoMotivo6.setVisibility(View.VISIBLE);
				m_ctabPesqMotivo6.setVisibility(View.VISIBLE);
				if(cTitulo.trim().length()>0)
				{
					m_ctabPesqMotivo6._setConteudo(cTitulo,"Fecho_Ini.db3");
					String retObs=MainMod.ValidaMotivoIseIva(pCaminhoGlobalDBFastSystem,m_ctabPesqMotivo6,false);
					if(retObs.length()>0)
					{
						if(retObs.trim().length()>0 && !"".contains(retObs)) {retMsg += (retMsg.length() > 0 ? crLf : "" ) + retObs;}
					} 
					else
						m_ctabPesqMotivo6.setEnabled(false);
				}
				else
					m_ctabPesqMotivo6.setEnabled(true);
			}
			else
			{
				m_txtCodigoMotivo6.setVisibility(View.GONE);
				m_ctabPesqMotivo6.setVisibility(View.GONE);
			}
			m_txtCodigoMotivo6.setText(p_motivo_Codigo);
		}
		
		if(retMsg.trim().length()>0)
		{
		}
	}
	
	private void Forca_validates_evalor_locais()
	{
		//Dispara o validates do evalor
		m_evalEntregou.disparaValorChanged_Manual();
	}
	
	boolean ValidaMotivosIsencao()
	{
		// When the exemption block is hidden, no reasons are required and the check always passes.
		if(m_loMotivosIsencao.getVisibility()==View.VISIBLE)
		{		
			boolean rOk=true;
			
			// Only visible lookups are checked, and each must hold a non-blank code. Hidden slots
			// are ignored even if empty.
			if(m_ctabPesqMotivo1.getVisibility()==View.VISIBLE)
			{
				if(m_ctabPesqMotivo1._getConteudo().Codigo.trim().length()==0)
					rOk=false;
			}
			
			if(m_ctabPesqMotivo2.getVisibility()==View.VISIBLE)
			{
				if(m_ctabPesqMotivo2._getConteudo().Codigo.trim().length()==0)
					rOk=false;
			}
			
			if(m_ctabPesqMotivo3.getVisibility()==View.VISIBLE)
			{
				if(m_ctabPesqMotivo3._getConteudo().Codigo.trim().length()==0)
					rOk=false;
			}
			
			if(m_ctabPesqMotivo4.getVisibility()==View.VISIBLE)
			{
				if(m_ctabPesqMotivo4._getConteudo().Codigo.trim().length()==0)
					rOk=false;
			}
			
			if(m_ctabPesqMotivo5.getVisibility()==View.VISIBLE)
			{
				if(m_ctabPesqMotivo5._getConteudo().Codigo.trim().length()==0)
					rOk=false;
			}
			
			if(m_ctabPesqMotivo6.getVisibility()==View.VISIBLE)
			{
				if(m_ctabPesqMotivo6._getConteudo().Codigo.trim().length()==0)
					rOk=false;
			}
			
			// A single alert covers all missing reasons, however many slots are blank.
			if(!rOk)
			{
				EAlert alert = new EAlert(m_ctx);
				alert.e_ShowInfoAlert("Atenção", "Tem que preencher os motivos de isenção!","OK",null);
			}
			return rOk;
		}
		else
			return true;
	}
}
