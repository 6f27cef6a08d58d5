/*
 * Lets the user spread a document total (TotalDoc) over open documents loaded from the Docs table
 * of "atribuicoes.db3", and returns the chosen rows as a string. Each row holds two linked
 * amounts: PorAtribuir, the amount still open, and AAtribuir, the amount assigned now. Checking a
 * row moves as much as fits from PorAtribuir to AAtribuir, unchecking moves it back, and a
 * sub-dialog edits the amount directly. After every change, ActValoresTV refreshes the header
 * totals and ActValoresEVAL refreshes the balance fields for the current row. Continuar reports
 * the checked rows through onValidouListener, Cancelar reports false, and Refresh rebuilds the
 * table with GetDocumentosAtribuicoes and then reloads the list.
 */
package pt.elsif.wefatline;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

public class Dlg_Atribuicoes extends EDialog
{
	/* inicio variaveis do programador */
	public interface onValidouListener
	{
		void onValidou(boolean Validou, String ListaAtribuicoes);
	}

	private onValidouListener onValidou = null;
	
	String m_dbname = "Atribuicoes.db3";
	String m_cliente = "";
	String m_tipo = "";
	String m_afectacli = "";
	double m_TotalDoc = 0.00;
	
	Context m_ctx = null;
	ListViewManager m_lvwLista;
	EBotao m_butAtualizaValAtrib;
	EBotao m_butTodos;
	EBotao m_butAnula;
	EBotao m_butRefresh;
	EBotao m_butContinuar;
	EBotao m_butCancelar;		
	ETextBox m_txtAno;
	ETextBox m_txtData;
	ETextBox m_txtTipo;
	ETextBox m_txtNumero;
	EValor m_evalSaldoDoc;
	EValor m_evalAAtribuir;
	ETextView m_tvValor_a_Atribuir;
	ETextView m_tvValor_ja_Atribuido;
	/* fim variaveis do programador */

	public Dlg_Atribuicoes(Context context, final String Tipo, final String AfectaCli, final String Cliente, double TotalDoc)
	{
		super(context);

		m_ctx = context;
		setContentView(R.layout.dlg_atribuicoes);
		e_DO_setLayout(true);
		
		/* inicio codigo do programador */
		setCancelable(false);
		
		m_cliente = Cliente;
		m_tipo = Tipo;
		m_afectacli = AfectaCli;
		m_TotalDoc = TotalDoc;
		
		m_lvwLista = (ListViewManager)findViewById(R.id.lvwLista);
		m_lvwLista.e_setCabHeight(MainMod.config_alturacabvw);
		m_lvwLista.e_setRowHeight(50);
		
		m_butAtualizaValAtrib = (EBotao)findViewById(R.id.butAtualizaValAtrib);
		m_butAtualizaValAtrib.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				// NewValAtrib is the whole amount the row can hold (open plus already assigned),
				// and ValAtribOutros is what the other rows hold. Example: PorAtribuir 30,
				// AAtribuir 20 and 50 assigned in total give NewValAtrib 50 and ValAtribOutros 30.
				final int pos = m_lvwLista.e_getSelectedRecordIndex();
				double OldValAtrib = m_lvwLista.e_getDoubleColumnValue(pos, "PorAtribuir");
				double MyValAtrib = m_lvwLista.e_getDoubleColumnValue(pos, "AAtribuir");
				final double NewValAtrib = OldValAtrib + MyValAtrib;
				final double ValAtribOutros = TotalAtribuido() - MyValAtrib;
				
				Dlg_Atribuicoes_ValAtrib oVAtr = new Dlg_Atribuicoes_ValAtrib(m_ctx, m_lvwLista.e_getStringColumnValue(pos, "Tipo"), 
																			  m_lvwLista.e_getStringColumnValue(pos, "Numero"), 
																			  m_lvwLista.e_getStringColumnValue(pos, "DataLanc"), 
																			  m_lvwLista.e_getStringColumnValue(pos, "DataVenc"), 
																			  m_TotalDoc,
																			  ValAtribOutros, 
																			  NewValAtrib, 
																			  MyValAtrib);
				oVAtr.setOnActAtribListener(new Dlg_Atribuicoes_ValAtrib.onActAtribListener()
				{					
					@Override
					public void onAct(boolean Actualizou, boolean Sel, double ValAtrib)
					{
						if (Actualizou)
						{
							m_lvwLista.e_setColumnValue(pos, "AAtribuir", ValAtrib);
							// The row's open amount is recomputed so that PorAtribuir plus
							// AAtribuir still equals NewValAtrib. Example: NewValAtrib 50 and a
							// new value of 35 leave PorAtribuir at 15.
							m_lvwLista.e_setColumnValue(pos, "PorAtribuir", (NewValAtrib - ValAtrib));
							m_lvwLista.e_setItemChecked(pos, Sel, false);
							
							ActValoresTV();
							m_evalAAtribuir.e_setValor(0);
							ActValoresEVAL(pos);
						}
						
						// Runs whether or not the sub-dialog changed anything: the adapter is
						// rebuilt and the selected row is restored.
						new fixListViewSel().execute();
					}
				});
				oVAtr.show();
			}
		});
		
		m_lvwLista.setOnLoadFinishedListener(new ListViewManager.onLoadFinishedListener()
		{			
			@Override
			public void onLoadFinished(int Records)
			{
				ActValoresTV();
				// The first row is selected only when the load returned rows, so an empty list
				// never gets index 0 selected.
				if (Records > 0)
				{
					m_lvwLista.e_setSelectedItemIndex(0);
				}
			}
		});
		
		m_lvwLista.setOnListClickListener(new ListViewManager.onListClickListener()
		{			
			@Override
			public void onListClick(int Position, long ID)
			{
				ActValoresEVAL(Position);
			}
		});
		
		m_lvwLista.setOnCheckListener(new ListViewManager.onListCheckListener()
		{			
			@Override
			public void onListCheck(int Position, long ID, boolean Checked)
			{
				// verificar que ainda fica valor por atribuir
				double Total = 0.00;
				
				// The sum covers AAtribuir in every row, checked or not, including this row's
				// current value.
				for (int i = 0; i < m_lvwLista.e_getRecordCount(); i++)
				{
					Total += m_lvwLista.e_getDoubleColumnValue(i, "AAtribuir");
				}
				
				double Linha_PorAtribuir = m_lvwLista.e_getDoubleColumnValue(Position, "PorAtribuir");
				double Linha_AAtribuir = m_lvwLista.e_getDoubleColumnValue(Position, "AAtribuir");
				
				if (Checked) // colocar o maximo valor por atribuir na linha
				{
					if (Total < m_TotalDoc)
					{
						double NewAAtribuir;
						
						// The row gets the smaller of its open amount and what is left of the
						// document total. Example: TotalDoc 100, Total 70 and PorAtribuir 50
						// assign 30 and leave 20 open.
						if (Linha_PorAtribuir >= (m_TotalDoc - Total))
						{
							NewAAtribuir = (m_TotalDoc - Total);
						}
						else
						{
							NewAAtribuir = Linha_PorAtribuir;
						}
						
						m_lvwLista.e_setColumnValue(Position, "AAtribuir", NewAAtribuir);
						m_lvwLista.e_setColumnValue(Position, "PorAtribuir", (Linha_PorAtribuir - NewAAtribuir));
					}
					else
					{
						// Once the total is fully assigned, nothing is left to give, so the new
						// check is undone.
						m_lvwLista.e_setItemChecked(Position, false, false);
					}
				}
				else
				{
					// Unchecking returns the assigned amount to the open amount, so the row's sum
					// is kept.
					m_lvwLista.e_setColumnValue(Position, "AAtribuir", 0.0);
					m_lvwLista.e_setColumnValue(Position, "PorAtribuir", (Linha_PorAtribuir + Linha_AAtribuir));
				}
				
				ActValoresTV();
				ActValoresEVAL(Position);
				m_evalAAtribuir.e_Sel();
			}
		});
		
		m_butTodos = (EBotao)findViewById(R.id.butTodosAnt);
		m_butTodos.setOnClickListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View arg0)
			{				
				// Every row is cleared first, then checked in list order.
				AnulaTodos();
				
				for (int j = 0; j < m_lvwLista.e_getRecordCount(); j++)
				{
					m_lvwLista.e_setItemChecked(j, true, true);
				}
				
				ActValoresTV();
				if (m_lvwLista.e_getRecordCount() > 0)
				{
					m_lvwLista.e_setSelectedItemIndex(0);
					ActValoresEVAL(0);
				}
			}
		});
		
		m_butAnula = (EBotao)findViewById(R.id.butAnulaSel);
		m_butAnula.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AnulaTodos();
			}
		});
		
		m_butRefresh = (EBotao)findViewById(R.id.butRefresh);
		m_butRefresh.setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View v)
			{
				// Uses the constructor's Tipo, AfectaCli and Cliente. The list reloads only when
				// the task reports that it has finished.
				GetDocumentosAtribuicoes oDocs = new GetDocumentosAtribuicoes(m_ctx, "atribuicoes.db3", Tipo, AfectaCli, Cliente);
				oDocs.setOnTerminouListener(new EAsyncTask.onTerminouListener()
				{					
					@Override
					public void onTerminou()
					{
						m_lvwLista.e_Load();						
					}
				});
				oDocs.execute();				
			}
		});
		
		m_butContinuar = (EBotao)findViewById(R.id.butProcessar);
		m_butContinuar.setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View arg0)
			{
				// The list is built from the rows first, and the listener receives it after the
				// dialog is dismissed.
				String ListaAtribuicoes = CriaListaAtribuicoes();
				
				dismiss();
				
				if (onValidou != null)
				{
					onValidou.onValidou(true, ListaAtribuicoes);
				}
			}
		});
		
		m_butCancelar = (EBotao)findViewById(R.id.butCancelar);
		m_butCancelar.setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View arg0)
			{
				dismiss();
				if (onValidou != null)
				{
					onValidou.onValidou(false, "");
				}
			}
		});
		
		m_txtAno = (ETextBox)findViewById(R.id.txtAno);
		m_txtData = (ETextBox)findViewById(R.id.txtData);
		m_txtTipo = (ETextBox)findViewById(R.id.txtTipo);
		m_txtNumero = (ETextBox)findViewById(R.id.txtNumero);
		
		m_evalSaldoDoc = (EValor)findViewById(R.id.evalSaldoDoc);
		m_evalSaldoDoc.e_setNumDec(MainMod.config_ParamGeral.CasaDec);
		
		m_evalAAtribuir = (EValor)findViewById(R.id.evalAAtribuir);
		m_evalAAtribuir.e_setNumDec(MainMod.config_ParamGeral.CasaDec);
		
		m_tvValor_a_Atribuir = (ETextView)findViewById(R.id.tvValor_a_Atribuir);
		m_tvValor_ja_Atribuido = (ETextView)findViewById(R.id.tvValor_ja_Atribuido);
		
		ListViewColumn col;
		
		col = new ListViewColumn("Ano", "Ano", 55, 0, 0, "", 0);
		col.fillToEnd = false;
		m_lvwLista.e_addColumn(col);
		
		col = new ListViewColumn("DataVenc", "Dt.Venc.", 100, 0, 1, "", 0);
		m_lvwLista.e_addColumn(col);
		
		col = new ListViewColumn("Tipo", "Tipo", 50, 0, 0, "", 0);
		m_lvwLista.e_addColumn(col);
		
		col = new ListViewColumn("Numero", "Número", 85, 0, 0, "", 0);
		m_lvwLista.e_addColumn(col);
		
		col = new ListViewColumn("TotalDoc", "Total Doc.", 120, 1, 2, "", 
								 MainMod.config_ParamGeral.CasaDec);
		m_lvwLista.e_addColumn(col);		
		
		col = new ListViewColumn("PorAtribuir", "Por atribuir", 120, 1, 2, "", 
								 MainMod.config_ParamGeral.CasaDec);
		m_lvwLista.e_addColumn(col);
		
		col = new ListViewColumn("AAtribuir", "A atribuir", 120, 1, 2, "", 
								 MainMod.config_ParamGeral.CasaDec);
		m_lvwLista.e_addColumn(col);
		
		col = new ListViewColumn("Ordem", "Ordem", 0, 0, 0, "", 0);
		col.fillToEnd = false;
		m_lvwLista.e_addColumn(col);
		
		col = new ListViewColumn("DataLanc", "Dt.Lanç.", 100, 0, 1, "", 0);
		col.paddingLeft = 10;
		m_lvwLista.e_addColumn(col);
		
		col = new ListViewColumn("Contribuinte", "Contribuinte", 100, 0, 0, "", 0);
		col.fillToEnd = false;
		m_lvwLista.e_addColumn(col);
		
		col = new ListViewColumn("SaldoDocOri", "SaldoDocOri", 120, 1, 2, "", 
								 MainMod.config_ParamGeral.CasaDec,
								 true);
		m_lvwLista.e_addColumn(col);
		
		m_lvwLista.e_setDbName("atribuicoes.db3");
		m_lvwLista.e_setPermanentSelector(true);
		m_lvwLista.e_setCheckBoxes(true);
		// SaldoDocOri copies PorAtribuir at load time, so it keeps the row's starting open amount
		// while PorAtribuir changes. ActValoresEVAL uses it to compute the balance.
		m_lvwLista.e_setSQLStatement("Select Docs.*, Docs.PorAtribuir as SaldoDocOri from Docs");
		m_lvwLista.e_setFieldForRecordID("");
		// Each row's checkbox state is bound to the Sel field of Docs.
		m_lvwLista.e_SetFieldForCheckbox("Sel");
		
		m_lvwLista.e_Load();
		
		ActValoresTV();
		/* fim codigo do programador */
	}
	/* inicio funcoes do programador */
	public void setOnValidouListener(onValidouListener onValidou)
	{
		this.onValidou = onValidou;
	}
	
	public void set_DBName(String DBName)
	{
		m_dbname = DBName;
	}
	/* fim funcoes do programador */
	
	/* inicio eventos */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		e_set_Perc_height(0.90f);
		e_set_Perc_width(0.90f);
	}
	/* fim eventos */
	
	private void ActValoresTV()
	{
		m_tvValor_a_Atribuir.setText("Valor a atribuir: " + Funcoes.string_FDNum(m_TotalDoc, 
																				 MainMod.config_ParamGeral.CasaDec));
		// The second line shows TotalDoc minus the sum of AAtribuir over all rows, formatted to
		// CasaDec decimals.
		m_tvValor_ja_Atribuido.setText("Valor por atribuir: " + Funcoes.string_FDNum(m_TotalDoc - TotalAtribuido(), 
																					 MainMod.config_ParamGeral.CasaDec));		
	}
	
	private void AnulaTodos()
	{
		// An empty list is left untouched, so index 0 is never selected or read when there are no
		// rows.
		if (m_lvwLista.e_getRecordCount() > 0)
		{
			for (int j = 0; j < m_lvwLista.e_getRecordCount(); j++)
			{
				m_lvwLista.e_setItemChecked(j, false, true);
			}
			
			m_lvwLista.e_setSelectedItemIndex(0);
			ActValoresTV();
			ActValoresEVAL(0);
		}		
	}
	
	private double TotalAtribuido()
	{
		double Total = 0;
		
		for (int i = 0; i < m_lvwLista.e_getRecordCount(); i++)
		{
			Total += m_lvwLista.e_getDoubleColumnValue(i, "AAtribuir");	
		}
		
		return Total;
	}
	
	private void ActValoresEVAL(int Position)
	{
		double TotalDoc = m_lvwLista.e_getDoubleColumnValue(Position, "TotalDoc");
		double PorAtribuir = m_lvwLista.e_getDoubleColumnValue(Position, "PorAtribuir");
		double AAtribuir = m_lvwLista.e_getDoubleColumnValue(Position, "AAtribuir");
		double SaldoDocOri = m_lvwLista.e_getDoubleColumnValue(Position, "SaldoDocOri");
		
		// The balance is the starting open amount minus what is assigned now. Example: SaldoDocOri
		// 50 and AAtribuir 30 show 20, and m_evalAAtribuir shows 30.
		double SaldoDoc = SaldoDocOri - AAtribuir;
		
		m_evalSaldoDoc.e_setValor(SaldoDoc);
		m_evalAAtribuir.e_setValor(AAtribuir);
	}
	
	/**
	 * Each checked row becomes Tipo;Numero;DataLanc;amount followed by "<@>", including after the
	 * last row. Two rows give "A;1;d1;x<@>B;2;d2;y<@>", and no checked rows give an empty string.
	 * The amount is formatted by double2String_SOAP.
	 */
	private String CriaListaAtribuicoes()
	{
		String Ret = "";
		String DocTipo;
		String DocNum;
		String DockData;
		String AAtribuir;
		
		StringBuilder strRet = new StringBuilder();
		
		for (int i = 0; i < m_lvwLista.e_getRecordCount(); i++)
		{
			if (m_lvwLista.e_getItemChecked(i))
			{
				DocTipo = m_lvwLista.e_getStringColumnValue(i, "Tipo");
				DocNum = m_lvwLista.e_getStringColumnValue(i, "Numero");
				DockData = m_lvwLista.e_getStringColumnValue(i, "DataLanc");
				AAtribuir = Funcoes.double2String_SOAP(m_lvwLista.e_getDoubleColumnValue(i, "AAtribuir"));
				
				strRet.append(DocTipo).append(";");
				strRet.append(DocNum).append(";");
				strRet.append(DockData).append(";");
				strRet.append(AAtribuir).append("<@>");
			}
		}
		
		Ret = strRet.toString();
		
		return Ret;
	}
	
	// recria o adapter apos uma pequena pausa e repoe a linha selecionada
	private class fixListViewSel extends EAsyncTask<Void, Void, Void>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// The adapter is destroyed on the UI thread before the pause, so the list has no
			// adapter until onPostExecute.
			m_lvwLista.e_DestroyAdapter();
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				// The 150 ms wait runs off the UI thread. An interruption just ends the wait
				// early.
				Thread.sleep(150);
			}
			catch (InterruptedException e)
			{				
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			m_lvwLista.e_InitAdapter();
			// Re-selects the same record only when one is still selected, that is, when the index
			// is at least 0.
			if (m_lvwLista.e_getSelectedRecordIndex() >= 0)
			{
				m_lvwLista.e_setSelectedItemIndex(m_lvwLista.e_getSelectedRecordIndex(), false);
			}
		}
	}
}
