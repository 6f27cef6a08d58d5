package pt.elsif.wefatline;

import static pt.elsif.wefatline.Funcoes.DescontosToStringComMais;
import static pt.elsif.wefatline.Funcoes.string_FDNum;
import static pt.elsif.wefatline.Funcoes.string_TiraAcentos;
import static pt.elsif.wefatline.Funcoes.string_gData;
import static pt.elsif.wefatline.Funcoes.string_gDataAno2;
import static pt.elsif.wefatline.Funcoes.string_getCurrentDateTime;
import static pt.elsif.wefatline.Funcoes.string_getString;
import static pt.elsif.wefatline.FuncoesDB.cs;

import android.content.Context;
import android.database.Cursor;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

public class ImprimeDocs {

	Context m_ctx;
	private BluetoothPrinter zprinter;
	
	/**
	 * Holds the message of the last caught exception. That message may be null.
	 */
	private String m_lastError="";
 
	public static interface onImprimiuListener {
	    // These methods are the different events and
	    // need to pass relevant arguments related to the event triggered
	    public void onImprimiu(String msg);
	}
	private onImprimiuListener onImprimiu = null;
    
	private EProgressDialog pgPrint;
	
	String m_cliente = "";
 	String m_nomecliente = "";
	String m_dataini ="";
	String m_datafim ="";
 
	
	
	private boolean ImprimeExistencias() {
		return false;
	}
	
	/**
	 * Prints the customer product history from the transfer database on the 58mm layout. Returns
	 * true only if the query gave at least one row. An empty result prints nothing and returns
	 * false. An exception is caught, its message goes to m_lastError, and the value reached so far
	 * is returned, which can be true after a partial print.
	 */
	private boolean ImprimeHistoricoProCli58mm() {
		boolean retval=false;
		DB_Transf dbt = new DB_Transf(m_ctx, mDbImprimeTransf);
		dbt.open();
		Cursor mCursor=null;
		try {
			CTotalizador mTotalizador = new CTotalizador();
			//Obter as linhas

			mCursor=getHistoricoProCliCursorSQL(dbt);
			if (mCursor!=null)  {
				if (mCursor.moveToFirst()) {
				 
							retval=true;
							// CABECALHO EMPRESA
		 
							zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);	
							zprinter.SetBold(2);
							zprinter.L(zprinter.JustNaoCorta(string_TiraAcentos(MainMod.config_ParamGeral.NomeEmpresa)));
							
							zprinter.NewLine();

							zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);								
							zprinter.SetBold(0);	
							
							
						 
							zprinter.L(string_getString("=", zprinter.getPrintCols()));
							zprinter.NewLine();
							
							zprinter.SetBold(1);
							zprinter.L("Histórico de produtos por cliente ");
							
							zprinter.NewLine();
							zprinter.SetBold(0);	
							zprinter.L("De "+string_gData(m_dataini )+" até "+string_gData(m_datafim) );
							zprinter.NewLine();
							zprinter.L("Cliente :"+m_cliente);
							zprinter.NewLine();
							zprinter.L("Nome    :"+m_nomecliente);
							zprinter.NewLine();
							
							zprinter.L("Emissão a: ["+string_getCurrentDateTime()+"]");
							zprinter.NewLine();
														
							zprinter.L(string_getString("=", zprinter.getPrintCols()));
							zprinter.NewLine();
							
							//CABECALHO COLUNAS
							zprinter.L("Data" );
							// The column positions 10 and 14 here must match the row lines below,
							// or headers and values drift apart.
							zprinter.L("Tip" , 10); 
							zprinter.L("Numero" ,14);
							zprinter.NewLine();
							zprinter.L("Produto");
							zprinter.NewLine();
							zprinter.R("Desc.", zprinter.getPrintCols());
							// The offset 15 matches the price offset in each row. With 32 print
							// columns this gives 17.
							zprinter.R("Preço", zprinter.getPrintCols()-(15));							 
							zprinter.L("Quant." );
							zprinter.NewLine();
							zprinter.L(string_getString("=", zprinter.getPrintCols()));
							do {

								String string_Mais="";
								// Movements marked "S-" take stock out, so their quantity is
								// printed with a leading minus.
								if (cs(mCursor,"AfectaStk").equals("S-")) {
									string_Mais="-";
								}
								zprinter.NewLine();
								zprinter.L(string_gDataAno2(cs(mCursor,"Data")));
								zprinter.L(cs(mCursor,"Tipo"), 10); 
								zprinter.L(cs(mCursor,"Numero"), 14) ;
								zprinter.NewLine();
								zprinter.L(cs(mCursor,"Descricao"));
								zprinter.NewLine();
								// With 32 print columns the quantity is placed at 8 and the price
								// at 17, left of the discounts.
								zprinter.R(string_Mais+string_FDNum(mCursor.getDouble(mCursor.getColumnIndex("QuantNormal")),MainMod.config_ParamGeral.CasaDecQuant),zprinter.getPrintCols()-(24));
								zprinter.R(string_FDNum(mCursor.getDouble(mCursor.getColumnIndex("Preco")),MainMod.config_ParamGeral.CasaDecPreco),zprinter.getPrintCols()-(15));;
								zprinter.R(DescontosToStringComMais(mCursor.getDouble(mCursor.getColumnIndex("DescontoPer1")),mCursor.getDouble(mCursor.getColumnIndex("DescontoPer2")),mCursor.getDouble(mCursor.getColumnIndex("DescontoPer3"))));;	
							} while (mCursor.moveToNext());

							 zprinter.NewLine();
							 zprinter.L(string_getString("=", zprinter.getPrintCols())) ;
							 zprinter.SetBold(1);
							 zprinter.NewLine();
					
				} else {
					retval=false;
				}
				mCursor.close();
		 
				// Blank lines are added only after a printed report, never after an empty one.
				if (retval==true) {
                     zprinter.NewLine();
                     zprinter.SetBold(0);
                     zprinter.NewLine();
                     zprinter.NewLine();
                     zprinter.NewLine();
                     zprinter.NewLine();
				}

			}	} catch (Exception e) {
			 	e.printStackTrace();
				m_lastError=e.getMessage();
		}
		finally {
			// The database is closed here on every path, including the exception path, but only if
			// it is still open.
			if (dbt.Database().isOpen()) 	dbt.close();
		}
		return retval;
	}
	
	
	
	private String getFolhaObraSQL() {
		// The seller code is placed straight into the SQL text, so it must not contain a single
		// quote.
		String joinVendedor = "Left Outer Join TabVendedor  on TabVendedor.Codigo ='" + MainMod.config_UtilConfGeral.VendedorUtil + "' ";
		// Bind values in order: type, number, and the first four characters of MovNotas.data.
		// Price, discount and total columns are constant 0 or '', so readers of those names get
		// empty values. Lines come out in MovObras.NumRegisto order.
		return "Select  MovNotas.Carga_Morada, MovNotas.Carga_CodPostal, MovNotas.Carga_Localidade, MovNotas.Data_Inicio, MovNotas.Hora_Inicio, MovNotas.Descarga_Morada, MovNotas.Descarga_CodPostal, MovNotas.Descarga_Localidade, MovNotas.Data_Fim, MovNotas.Hora_Fim,ifnull(MovNotas.QRCode,'') as QRCode, ifnull(MovNotas.NumDocAT,'') as NumDocAT, MovNotas.NumRegisto, MovNotas.DataSys, MovNotas.Cliente as Codigo, Clientes.Descricao as Descricao, Clientes.Deferencia, Clientes.Morada as Morada, Clientes.CondPag as CondPag, TabTipoMov.GuiaTransp, Clientes.Local, Clientes.CodPost as CodPostal, v_TabPostal.Descricao as CodPostalDesc , Clientes.Contribuinte, 0 as Entregou, '' as Matricula, MovNotas.Data, MovNotas.Tipo, TabTipoMov.Descricao As TipoDesc , TabTipoMov.TipoMovClassifica, TabTipoMov.AutoFacturacao, MovNotas.Numero, MovNotas.Vendedor, IfNull(TabVendedor.Descricao,'') as VendedorDesc, MovNotas.TabIva1, MovNotas.TabIva2, MovNotas.TabIva3, MovNotas.TabIva4, MovNotas.TabIva5, MovNotas.TabIva6, '' as Atribuicoes, TabTipoMov.AfectaCli as Afecta,MovNotas.Observacoes as Observa, '' as ATDoccodeID, '' as Expedicao, '' as ExpedicaoDesc, TabTipoMov.IvaCaixa, Clientes.Diversos, IfNull(MotivoIse1.Mencao,'') as TabIva1MotivoIse, IfNull(MotivoIse2.Mencao,'') as TabIva2MotivoIse, IfNull(MotivoIse3.Mencao,'') as TabIva3MotivoIse, IfNull(MotivoIse4.Mencao,'') as TabIva4MotivoIse, IfNull(MotivoIse5.Mencao,'') as TabIva5MotivoIse, IfNull(MotivoIse6.Mencao,'') as TabIva6MotivoIse, MovNotas.TaxIva1, MovNotas.TaxIva2, MovNotas.TaxIva3, MovNotas.TaxIva4, MovNotas.TaxIva5, MovNotas.TaxIva6, \t\t\t\t\t0 as Valor1, 0 as Valor2, 0 as Valor3, 0 as Valor4, 0 as Valor5, 0 as Valor6, 0 as ValIva1, 0 as ValIva2, 0 as ValIva3, 0 as ValIva4, 0 as ValIva5, 0 as ValIva6, 0 as Desconto1, 0 as Desconto2, 0 as Desconto3, 0 as Desconto4, 0 as Desconto5, 0 as Desconto6, 0 as Valor , 0 as Iva, 0 as Desconto, 0 as TotalDoc,0 as ValorIRS,0 as DescontoFinanceiro, NotaCertificacao, TabTipoMov.AfectaCaixa, '' as PagaComo, '' as PagaComoDesc, MovObras.Produto as Produto, MovObras.DescricaoProduto as ProdutoDesc, MovObras.Quantidade as QuantNormal, '' as Unidade, 0 as PrecoAplicado, 0 as Preco, '' as GuiaRef, MovObras.TipoLancamento, 0 as TotDescPro, Produtos.IvaTaxaVenda as IvaTaxa , 0 as ValorIvaPro, 0 as ValorIliq, Produtos.IvaTabVenda as IvaTabela,'' as Identifica, 0 as DescontoPer1, 0 as DescontoPer2, 0 as DescontoPer3, 0 as TotalLinha, '' as TipoGuia, '' as NumGuia, '' as DataGuia, MovObras.Observacoes as ObsLinha, MovObras.Lote, IfNull(TabLotes.DataValidade,'') as DataValidade, 0 as OutImp, '' as OutrosImpLinha, 0 as OutImpTotSIva, IfNull(MovNotas.ATCUD,'') as ATCUD From MovNotas Inner Join MovObras  on MovObras.id = MovNotas.NumObra and MovObras.NumNota = MovNotas.NumNota Inner Join v_TabPostal  on v_TabPostal.Codigo = Clientes.CodPost Inner Join TabTipoMov  on TabTipoMov.Codigo = MovNotas.Tipo Inner Join Clientes on Clientes.Codigo = MovNotas.Cliente "
				+ joinVendedor
				+ "Left Outer Join Produtos  on Produtos.Codigo = MovObras.Produto Left Outer Join TabMotivosIseIva as MotivoIse1 on MotivoIse1.Codigo = MovNotas.TabIva1MotivoIse Left Outer Join TabMotivosIseIva as MotivoIse2 on MotivoIse2.Codigo = MovNotas.TabIva2MotivoIse Left Outer Join TabMotivosIseIva as MotivoIse3 on MotivoIse3.Codigo = MovNotas.TabIva3MotivoIse Left Outer Join TabMotivosIseIva as MotivoIse4 on MotivoIse4.Codigo = MovNotas.TabIva4MotivoIse Left Outer Join TabMotivosIseIva as MotivoIse5 on MotivoIse5.Codigo = MovNotas.TabIva5MotivoIse Left Outer Join TabMotivosIseIva as MotivoIse6 on MotivoIse6.Codigo = MovNotas.TabIva6MotivoIse Left Outer Join ObrasServicos on ObrasServicos.id=MovNotas.NumObra Left Outer Join Clientes as CliTransp on CliTransp.Codigo=ObrasServicos.ClienteTransp Left Outer Join Armazens on Armazens.Codigo=MovObras.Armazem Left Outer Join TabLotes on TabLotes.Produto = MovObras.Produto and TabLotes.Codigo = MovObras.Lote Where MovNotas.Tipo=? and MovNotas.Numero=? and substr(MovNotas.data,1,4)=? Order By MovObras.NumRegisto ";
	}

	
	
	/**
	 * Always returns false and prints nothing.
	 */
	private boolean ImprimeFolhaObra58mm() {
		 
		return false;
	}

	
	
	
	
	


	private boolean ImprimeFolhaObra80mm() {
		 
		return false;
	}



	private boolean ImprimeNotaServico58mm() {

		
		return false;
	}

	private boolean ImprimeNotaServico80mm() {
 		//NOTAS DE SERVISOS
		return false;
	}

	
 

	private boolean ImprimeRelAtrib58mm(String tipo ) {
		return false;
	}

	private boolean ImprimeRelAtrib80mm( String tipo) {
		return false;
	}
 

	/**
	 * The background step is empty, so this only shows the progress dialog and then calls
	 * InitPrinter once the task finishes.
	 */
	private class InitImpressao extends EAsyncTask<Void, String, Void> {
		@Override
		protected void onPreExecute() {
			pgPrint.e_show();
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			// Only the first progress value is shown, and at least one must be passed.
			pgPrint.e_setMessage(progress[0]);

			super.onProgressUpdate(progress);

		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			zprinter.InitPrinter();
	 
		}
		@Override
		protected Void doInBackground(Void... arg0) {  
			return null;
		}

 


	}

	/**
	 * The database file that DB_Transf opens for the history report.
	 */
	private String mDbImprimeTransf="DBImpDocs.db3";
	

}
