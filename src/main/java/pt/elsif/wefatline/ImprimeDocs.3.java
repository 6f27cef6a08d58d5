package pt.elsif.wefatline;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

/**
 * Builds and sends a printed document, header, lines, VAT table, totals and payments, from the
 * tables in the DBImpDocs.db3 database to zprinter.
 */
public class ImprimeDocs {
	
	private String mDbImprimeTransf = "DBImpDocs.db3";
	/**
	 * Copy selector: 0 is "Segunda Via", 1 to 4 are the named copies, and 4 and above add the copy
	 * notice.
	 */
	private int m_via ;
	private String m_tipo ;
	private String m_numero ;
	private String m_ano ;
	/**
	 * Holds the message of the last exception caught while printing, or "" if none was caught.
	 */
	private String m_lastError = "" ;
	
	Context m_ctx;	
	
	private BluetoothPrinter zprinter;

	
	/**
	 * Prints one document on the 80 mm layout. Every header field comes from the first
	 * ImpFaturacao row ordered by NumRegisto, and every row gives one detail line. Nothing is
	 * printed past the header queries when ImpFaturacao is empty.
	 */
	private boolean ImprimeFatura80mm() {
		try {

			DB_Transf DBImpTransf = new DB_Transf(m_ctx, mDbImprimeTransf);

			Cursor mCursor = null;

			DBImpTransf.open();

			try {
				String sql = "";

				// Cabeçalho do Documento
				String AC1 = "";
				String AC2 = "";
				String AC3 = "";
				String AC4 = "";
				String AC5 = "";
				String AC6 = "";
				String AC7 = "";
				sql = "Select * from ConfigArmazens";
				mCursor = DBImpTransf.rawQuery_COLLATE(sql, null);
				if (mCursor.moveToNext()) {
					AC1 = mCursor.getString(mCursor.getColumnIndex("Linha1"));
					AC2 = mCursor.getString(mCursor.getColumnIndex("Linha2"));
					AC3 = mCursor.getString(mCursor.getColumnIndex("Linha3"));
					AC4 = mCursor.getString(mCursor.getColumnIndex("Linha4"));
					AC5 = mCursor.getString(mCursor.getColumnIndex("Linha5"));
					AC6 = mCursor.getString(mCursor.getColumnIndex("Linha6"));
					AC7 = mCursor.getString(mCursor.getColumnIndex("Linha7"));

				}
				mCursor.close();

				// Saldo do Cliente a data de emissão
				boolean Imp_SaldoCliente = false;
				double saldoCliente = 0;
				if (MainMod.config_UtilConfGeral.ImpSaldoClienteTalao==1){
					Imp_SaldoCliente = true;
					mCursor = DBImpTransf.rawQuery_COLLATE("Select SaldoCli from SaldoCli ",	null);
					// Only the first SaldoCli row is read. With no row the balance printed is 0.
					if (mCursor.moveToNext()) {
						saldoCliente = mCursor.getDouble(0);
					}
					mCursor.close();
				}
				
				//
				// Decimais a Considerar 
				int it_CasasDecPreco = MainMod.config_UtilConfGeral.DecimaisImpTaloes ;
				int it_CasasDecValores = MainMod.config_UtilConfGeral.DecimaisImpTaloes ;
				// Se os conifguração para os decimais for 0 utiliza a config. parmaetros gerais 
				if (it_CasasDecPreco == 0) {
					it_CasasDecPreco = MainMod.config_ParamGeral.CasaDecPreco;
					it_CasasDecValores = MainMod.config_ParamGeral.CasaDec ;
				}					

				// Informação do Iva
				ArrayList<DocIva> mArrDocIvas = new ArrayList<DocIva>();
				// Six fixed slots match the TabIva1..TabIva6 column groups read from the first
				// document row. Slots with a blank Codigo are skipped when the VAT table prints.
				for (int i = 0; i < 6; i++) {
					mArrDocIvas.add(new DocIva());
				}

				// Vias do documento
				String viaDescricao = "" ;
				// m_via 0 is "Segunda Via", 1 to 4 are the named copies, and any other value
				// leaves the label blank.
				if (m_via == 0) {
					viaDescricao = "Segunda Via";
				} else {
					if (m_via == 1) {
						viaDescricao = "Original";
					} else if (m_via == 2) {
						viaDescricao = "Duplicado";
					} else if (m_via == 3) {
						viaDescricao = "Triplicado";
					} else if (m_via == 4) {
						viaDescricao = "Quadruplicado";
					}
				}
				
				//
				// Cursor do Documento
				sql = "Select * from ImpFaturacao Order By NumRegisto " ;
				// Detail rows come out in NumRegisto order, which sets the print order of the
				// lines.
				mCursor = DBImpTransf.rawQuery_COLLATE(sql, null);			
				if (mCursor != null) {

					if (mCursor.moveToFirst()) {					
						int DocAutoFaturacao = FuncoesDB.ci(mCursor ,"AutoFacturacao");
						String DocRefForma = FuncoesDB.cs(mCursor ,"Atribuicoes");
						String DocRefATCodID = FuncoesDB.cs(mCursor ,"ATDoccodeID");
						// An AT code ID longer than 20 characters after trimming is dropped
						// entirely, not cut, so the "Id. AT" line is not printed.
						if (DocRefATCodID.trim().length()> 20) {
							DocRefATCodID = "";
						}
						String DocRefVeiculo = FuncoesDB.cs(mCursor ,"ExpedicaoDesc");
						
						// Tabela Iva e Valores globais do Documento (OutrosImpos)
						for (int iIvas = 1; iIvas <= 6; iIvas++) {
							mArrDocIvas.get(iIvas - 1).Codigo = FuncoesDB.cs(mCursor, "TabIva" + String.valueOf(iIvas));
							mArrDocIvas.get(iIvas - 1).Desconto = FuncoesDB.cd(mCursor, "Desconto" + String.valueOf(iIvas));
							mArrDocIvas.get(iIvas - 1).Incidencia = FuncoesDB.cd(mCursor, "Valor" + String.valueOf(iIvas));
							mArrDocIvas.get(iIvas - 1).Taxa = FuncoesDB.cd(mCursor, "TaxIva" + String.valueOf(iIvas));
							mArrDocIvas.get(iIvas - 1).ValIva = FuncoesDB.cd(mCursor, "ValIva" + String.valueOf(iIvas));
							mArrDocIvas.get(iIvas - 1).MotivoIse = FuncoesDB.cs(mCursor, "TabIva" + String.valueOf(iIvas) + "MotivoIse");
						}
						
						// Dados de Apoio ao Cabeçalho
						String DocAfecta = FuncoesDB.cs(mCursor,"Afecta");
						String DocPagaDesc = FuncoesDB.cs(mCursor,"PagaComoDesc");
						DocPagaDesc = Funcoes.string_TiraAcentos(DocPagaDesc);
						String DocQRCode = FuncoesDB.cs(mCursor , "QRCode");
						int DocConferencia = FuncoesDB.ci(mCursor , "DocConferencia");					
						String DocNaoFatura = FuncoesDB.cs(mCursor , "DocNaoFatura");										
						String DocReferencia = FuncoesDB.cs(mCursor , "ReferenciaMB");
						String DocEntidade = FuncoesDB.cs(mCursor , "EntidadeMB");
						double DocValorMB = FuncoesDB.cd(mCursor , "ValorMB");
						String DocValidadeMB = FuncoesDB.cs(mCursor , "ValidadeMB");
						
						// Cabeçalho
						double DocTotalIliquido = FuncoesDB.cd(mCursor,"Valor");
						double DocTotalDesconto = FuncoesDB.cd(mCursor , "Desconto");
						double DocTotalIva = FuncoesDB.cd(mCursor , "Iva");
						double DocTotalOutrosImpos = FuncoesDB.cd(mCursor , "OutImpTotSIva");
						double DocTotalDocumento = FuncoesDB.cd(mCursor , "TotalDoc");
						double DocTotalEntregou = FuncoesDB.cd(mCursor , "Entregou");
											
						String DocMatricula = FuncoesDB.cs(mCursor , "Matricula");
						
						double DocValor_IRS = FuncoesDB.cd(mCursor , "ValorIRS");
						double DocDescontoFinanceiro = FuncoesDB.cd(mCursor , "DescontoFinanceiro");
						
						// Dados do Cliente
						String DocEntidadeCodigo = FuncoesDB.cs(mCursor ,"Codigo");					
						String DocEntidadeNome = Funcoes.string_TiraAcentos(FuncoesDB.cs(mCursor ,"Descricao"));
						String DocEntidadeMorada = Funcoes.string_TiraAcentos(FuncoesDB.cs(mCursor ,"Morada"));
						String c_CodPostal = FuncoesDB.cs(mCursor ,"CodPostal");
						String c_CodPostalDesc = Funcoes.string_TiraAcentos(FuncoesDB.cs(mCursor ,"CodPostalDesc"));
						String c_Contribuinte = FuncoesDB.cs(mCursor ,"Contribuinte");
						String c_Deferencia = Funcoes.string_TiraAcentos(FuncoesDB.cs(mCursor ,"Deferencia"));
						
						// Diversos
						String DocNotaCertificacao = FuncoesDB.cs(mCursor , "NotaCertificacao");
						int DocIvaCaixa = FuncoesDB.ci(mCursor , "IvaCaixa");
						String DocClassificaDocumento = FuncoesDB.cs(mCursor, "TipoMovClassifica") ;
						
						// Dados de Transporte
						String DocTransMorada = FuncoesDB.cs(mCursor , "Carga_Morada");
						String DocTransCodPostal = FuncoesDB.cs(mCursor ,"Carga_CodPostal");
						String DocTransLocalidade = FuncoesDB.cs(mCursor , "Carga_Localidade");
						String DocTransDtInicio = FuncoesDB.cs(mCursor , "Data_Inicio");
						String DocTransHorInicio = FuncoesDB.cs(mCursor , "Hora_Inicio");
						String DocTransDescMorada = FuncoesDB.cs(mCursor , "Descarga_Morada");
						String DocTransDescCodPostal = FuncoesDB.cs(mCursor , "Descarga_CodPostal");
						String DocTransDescLocalidade = FuncoesDB.cs(mCursor , "Descarga_Localidade");
						String DocTransDtFim = FuncoesDB.cs(mCursor , "Data_Fim");
						String DocTransHorFim = FuncoesDB.cs(mCursor , "Hora_Fim");								
						
						String DocObservacao = FuncoesDB.cs(mCursor , "Observa");		
						
						String IMP_ComAfectacaoCaixa = FuncoesDB.cs(mCursor, "AfectaCaixa");	
						
						String DocATCUD = FuncoesDB.cs(mCursor, "ATCUD");
						// The prefix is added only to a non-blank value, so a blank ATCUD stays
						// blank when it is passed to printQRCode.
						if (DocATCUD.trim().length()>0) {
							DocATCUD = "ATCUD:" + DocATCUD ;
						}
						
						// -----
						// Imprimir Cabeçalho
						zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
						zprinter.SetBold(2);					
						zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(AC1)));
						zprinter.NewLine();
						zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);					
						zprinter.SetBold(0);
						zprinter.L(Funcoes.string_TiraAcentos(AC2));
						zprinter.NewLine();
						zprinter.L(Funcoes.string_TiraAcentos(AC3));
						zprinter.NewLine();
						zprinter.L(Funcoes.string_TiraAcentos(AC4));
						zprinter.NewLine();
						if (AC5.trim().length() > 0) {
							zprinter.L(Funcoes.string_TiraAcentos(AC5));
							zprinter.NewLine();
						}
						if (AC6.trim().length() > 0) {
							zprinter.L(Funcoes.string_TiraAcentos(AC6));
							zprinter.NewLine();
						}
						if (AC7.trim().length() > 0) {
							zprinter.L(Funcoes.string_TiraAcentos(AC7));
							zprinter.NewLine();
						}
						zprinter.SetBold(1);
						zprinter.R(viaDescricao) ;
						zprinter.NewLine();					
						zprinter.SetBold(0);
						zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
						zprinter.NewLine();					
						zprinter.L(c_Deferencia);
						// Imprimir Dados do Cliente --------------
						String tmp_linhaImp = "";					
						// The customer code line is printed only when the code has at most 10
						// characters.
						if (DocEntidadeCodigo.length() <= 10) {
							zprinter.NewLine();
							zprinter.SetBold(1);
							zprinter.L("Código :");
							zprinter.L(DocEntidadeCodigo, 11);
						}
						zprinter.NewLine();										
						zprinter.SetBold(1);
						zprinter.L("NOME :");
						zprinter.L(DocEntidadeNome, 11);					
						zprinter.NewLine();					
						zprinter.SetBold(0);
						zprinter.L("Contrib.:");
						zprinter.L(GetContribImpDocCliRapid(c_Contribuinte),11);
						zprinter.NewLine();
						zprinter.L("Morada:");
						zprinter.L(DocEntidadeMorada,11);
						// The all-zero postal code is skipped, so no postal line is printed for
						// it.
						if (!c_CodPostal.equals("0000000000")){
							zprinter.NewLine();
							tmp_linhaImp = c_CodPostal + " " + c_CodPostalDesc;
							zprinter.L("C.Post.:");
							zprinter.L(tmp_linhaImp,11);
						}

						if (Imp_SaldoCliente) {
							zprinter.NewLine();
							zprinter.L("Saldo do Cliente (a Data):");
							zprinter.R(Funcoes.string_FDNum(saldoCliente, it_CasasDecValores));
						}					
						
						zprinter.NewLine();
						zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
						zprinter.NewLine();										
						// Referencia do Documento -------
						zprinter.L(Funcoes.string_TiraAcentos(FuncoesDB.cs(mCursor , "TipoDesc")));
						zprinter.R(FuncoesDB.cs(mCursor , "NumDocAT"));
						zprinter.NewLine();					
						String cDocVendedor = Funcoes.string_TiraAcentos(FuncoesDB.cs(mCursor , "VendedorDesc"));
						// Vendor name is cut to 25 characters and login to 20 so that each fits on
						// its line.
						if (cDocVendedor.length() > 25) {
							cDocVendedor = cDocVendedor.substring(0, 25);
						}
						tmp_linhaImp = "Data: " + FuncoesDB.cs(mCursor , "Data");
						zprinter.L(tmp_linhaImp);					
						String cDocLogin = mCursor.getString(mCursor.getColumnIndex("Login"));
						if (cDocLogin.length() > 20) {
							cDocLogin = cDocLogin.substring(0, 20);
						}
						zprinter.R(cDocLogin);
						
						if (MainMod.config_UtilConfGeral.ImpVendedorTalao==1) {						
							zprinter.NewLine();
							tmp_linhaImp = "Vend.:" + cDocVendedor ;
							zprinter.L(tmp_linhaImp);
						}

						// Simultaneo
						int tmp_TamTextoSimultaneo = MainMod.config_UtilConfGeral.ImpTexto_Simultaneo.trim().length();
						if ( tmp_TamTextoSimultaneo > 0) {
							// The simultaneous text needs a non-blank setting, Afecta "S+" or
							// "NA", and classification VD, FR or FS. All three must hold.
							if (	(DocAfecta.equals("S+") || DocAfecta.equals("NA")) &&
									(DocClassificaDocumento.equals("VD") || (DocClassificaDocumento.equals("FR") || DocClassificaDocumento.equals("FS")))  ){			
								zprinter.NewLine();
								tmp_linhaImp = Funcoes.string_TiraAcentos(MainMod.config_UtilConfGeral.ImpTexto_Simultaneo);
								zprinter.L(tmp_linhaImp, 0 , zprinter.getPrintCols());
							}
						}


						// String.contains tests the whole semicolon list as one string, so a
						// classification counts when it appears anywhere in it. These types print
						// the system issue date. All others may print the copy notice instead.
						if ("CM;FC;CC;FO;NE;OU;OR;PF;DC".contains(mCursor.getString(mCursor.getColumnIndex("TipoMovClassifica")))) {
							zprinter.NewLine();						
							tmp_linhaImp = "Emitido em: " + mCursor.getString(mCursor.getColumnIndex("DataSys"));
							zprinter.L(tmp_linhaImp);					
						} else {
							// The copy notice prints for m_via 4 and above, and only for types
							// outside the list above.
							if (m_via>=4){						
								tmp_linhaImp = "Cópia de Documento não válida para os fins" ;
								zprinter.L(tmp_linhaImp);
								zprinter.NewLine();
								tmp_linhaImp = "previstos no Regime de Bens em Circulação" ;
								zprinter.L(tmp_linhaImp);
								zprinter.NewLine();
							}
						}
						zprinter.NewLine();
											
						// Imprimir Linhas
						zprinter.L(Funcoes.string_getString("-", zprinter.getPrintCols()));
						zprinter.NewLine();
						
						
						// The header row must match the layout used for the detail lines below.
						// Neither flag set means two rows per product.
						if ((MainMod.config_UtilConfGeral.ImpProdutoNumaSoLinha != 1) && (MainMod.config_UtilConfGeral.ImpProdutoNumaSoLinhaAlternativa != 1) ) {
							tmp_linhaImp =  "Produto  (Quant. x Preco = Total)            IVA" ;
							zprinter.L(tmp_linhaImp);
						} else {						
							if (MainMod.config_UtilConfGeral.ImpProdutoNumaSoLinha==1) {
								tmp_linhaImp = "Produto               Quanti.   Preço       IVA";
								zprinter.L(tmp_linhaImp);
							}
							
							if (MainMod.config_UtilConfGeral.ImpProdutoNumaSoLinhaAlternativa==1) {
								tmp_linhaImp = "Produto                      IVA          Total";
								zprinter.L(tmp_linhaImp);							
							}						
						}
						zprinter.NewLine();
						zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
						zprinter.NewLine();					
											

						String c_LinhaPreco = "" ;
						String c_LinhaValor = "" ;
						double n_LinhaPreco = 0.0 ;
						double n_LinhaValor = 0.0 ;
						String c_Preco = "" ;
						String c_Quant = "" ;					
						String c_Iva = "" ;
						String tmp_QuantReferencia = "" ;
						
						// The first row of ImpFaturacao already supplied the header fields above
						// and is also the first detail line, so this do/while prints it before
						// moveToNext. A plain while(moveToNext()) would drop that line.
						do {
							
							tmp_QuantReferencia = FuncoesDB.cs(mCursor ,"GuiaRef").trim() ;						
							if (MainMod.config_UtilConfGeral.ImpCodProduto==1){
								tmp_linhaImp = Funcoes.Mid(Funcoes.string_TiraAcentos(FuncoesDB.cs(mCursor , "Produto" )) + " " + Funcoes.string_TiraAcentos(FuncoesDB.cs(mCursor , "ProdutoDesc" )),0,zprinter.getPrintCols());
							} else {
								tmp_linhaImp = Funcoes.Mid(Funcoes.string_TiraAcentos(FuncoesDB.cs(mCursor , "ProdutoDesc" )),0,zprinter.getPrintCols());							
							}
							String c_ProdutoLinha = tmp_linhaImp ;
							
							// In the two-line layout the product name takes a row of its own, cut
							// to the print width.
							if ((MainMod.config_UtilConfGeral.ImpProdutoNumaSoLinha != 1) && (MainMod.config_UtilConfGeral.ImpProdutoNumaSoLinhaAlternativa != 1) ) {					    
								zprinter.L(tmp_linhaImp, 0 , zprinter.getPrintCols());
								zprinter.NewLine();
							}						
							
							// Verificar se o IVA já está incluido nos preços
							if (mCursor.getInt(mCursor.getColumnIndex("IvaIncluido")) != 1 && (!MainMod.config_UtilConfGeral.IvaIncluido.equals("1")) ) {
								// Preco 							
								n_LinhaPreco = Funcoes.double_Arredonda(FuncoesDB.cd(mCursor ,"Preco") , it_CasasDecPreco) ;
								// Adds the line's MPOutImpcIva_Imposto spread over the quantity.
								// For example, Preco 2.00, Imposto 0.60 and QuantNormal 3 print
								// 2.20 as the unit price.
								n_LinhaPreco = n_LinhaPreco + (mCursor.getDouble(mCursor.getColumnIndex("MPOutImpcIva_Imposto"))/FuncoesDB.cd(mCursor , "QuantNormal"));
								c_Preco = Funcoes.string_FDNum(n_LinhaPreco, it_CasasDecPreco).trim() ;
								// The number is right-aligned in a 10-character field. For
								// example, a 5-character "12.50" gets 5 leading spaces.
								c_Preco = Funcoes.string_repeat(' ', 10-c_Preco.length()) + c_Preco ;
								// Total 							
								n_LinhaValor = Funcoes.double_Arredonda(FuncoesDB.cd(mCursor , "ValorIliq"), it_CasasDecValores) ;
								n_LinhaValor = n_LinhaValor + mCursor.getDouble(mCursor.getColumnIndex("MPOutImpcIva_Imposto")) ; 
								c_LinhaValor = Funcoes.string_FDNum(n_LinhaValor, it_CasasDecValores).trim() ;
								c_LinhaValor = Funcoes.string_repeat(' ', 10-c_LinhaValor.length()) + c_LinhaValor ;
								
							} else {
								double n_PrecoAplicado = 0;
								double n_PrecoAplicadoIva = 0 ;
								if (mCursor.getInt(mCursor.getColumnIndex("IvaIncluido")) == 1){
									// Preco Aplicado Inclui Iva
									n_PrecoAplicado = Funcoes.double_Arredonda(FuncoesDB.cd(mCursor ,"PrecoAplicado"), it_CasasDecPreco);
								} else {
									// Preco existente não inclui Iva
									n_PrecoAplicado = (FuncoesDB.cd(mCursor, "Preco")) + ((FuncoesDB.cd(mCursor ,"Preco")) * (FuncoesDB.cd(mCursor , "IvaTaxa")/100)) ;
									n_PrecoAplicado = Funcoes.double_Arredonda(n_PrecoAplicado, it_CasasDecPreco);
								}
								// Preco
								n_PrecoAplicadoIva = n_PrecoAplicado + (mCursor.getDouble(mCursor.getColumnIndex("MPOutImpcIva_Imposto"))/FuncoesDB.cd(mCursor , "QuantNormal"));
								c_Preco = Funcoes.string_FDNum(n_PrecoAplicadoIva, it_CasasDecPreco).trim() ;
								c_Preco = Funcoes.string_repeat(' ', 10-c_Preco.length()) + c_Preco ;
								// Total 
								double n_ValorTotal = FuncoesDB.cd(mCursor , "ValorIliq") - FuncoesDB.cd(mCursor , "TotDescPro");							
								n_ValorTotal = Funcoes.double_Arredonda(n_ValorTotal + FuncoesDB.cd(mCursor , "ValorIvaPro"), it_CasasDecValores);
								n_ValorTotal = n_ValorTotal + (mCursor.getDouble(mCursor.getColumnIndex("MPOutImpcIva_Imposto"))) + (mCursor.getDouble(mCursor.getColumnIndex("MPOutImpcIva_ValIva"))) ;
								c_LinhaValor = Funcoes.string_FDNum(n_ValorTotal, it_CasasDecValores).trim() ;
								c_LinhaValor = Funcoes.string_repeat(' ', 10-c_LinhaValor.length()) + c_LinhaValor ;							
							} 
												
							c_LinhaPreco = c_Preco ;
							
							// Quantidade
							c_Quant = Funcoes.string_FDNum(FuncoesDB.cd(mCursor , "QuantNormal") ,
									MainMod.config_ParamGeral.CasaDecQuant).trim();
							c_Quant = Funcoes.string_repeat(' ', 10 - c_Quant.length()) + c_Quant;
							// Taxa Iva
							c_Iva = Funcoes.string_FDNum(FuncoesDB.cd(mCursor, "IvaTaxa"), 2).trim() + "[" + FuncoesDB.cs(mCursor, "IvaTabela") + "]";
							c_Iva = Funcoes.string_repeat(' ', 9 - c_Iva.length()) + c_Iva;						
							
							
							if ((MainMod.config_UtilConfGeral.ImpProdutoNumaSoLinha != 1) && (MainMod.config_UtilConfGeral.ImpProdutoNumaSoLinhaAlternativa != 1) ) {   							
								if (MainMod.config_UtilConfGeral.ImpUnidade == 1){
									String c_TamQuant = Funcoes.string_FDNum(FuncoesDB.cd(mCursor , "QuantNormal"),
											MainMod.config_ParamGeral.CasaDecQuant).trim();
									// With ImpUnidade the 10-character quantity field becomes the
									// unit, a space and the quantity right-aligned in 6.
									c_Quant = Funcoes.string_Zerar(FuncoesDB.cs(mCursor, "Unidade"), 3, " ") + " " +
										Funcoes.string_repeat(' ', 6 - c_TamQuant.length()) + c_TamQuant;
								}
								
								// Two-line layout, second row: quantity (10) + " X " (3) + price
								// (10) + total (10) + 6 spaces + VAT (9) gives 48 characters.
								tmp_linhaImp = c_Quant + " X " + c_LinhaPreco + c_LinhaValor + "      " + c_Iva;
								zprinter.L(Funcoes.string_TiraAcentos(tmp_linhaImp), 0 , zprinter.getPrintCols());
								zprinter.NewLine();
								
							} else {
									// One-line layout. Without a unit the widths are 20 (name) + 1
									// + 7 (quantity) + 1 + 7 (price) + 2 + 9 (VAT) = 47. With a
									// unit they are 16 + 1 + 11 (6 quantity, 2 spaces, 3 unit) + 1
									// + 7 + 2 + 9 = 47.
									if (MainMod.config_UtilConfGeral.ImpProdutoNumaSoLinha==1) {
										if (MainMod.config_UtilConfGeral.ImpUnidade == 0){    		
											tmp_linhaImp = Funcoes.Mid(tmp_linhaImp, 0, 20) ;
											tmp_linhaImp = tmp_linhaImp + Funcoes.string_Zerar("", 20 - tmp_linhaImp.length(), " ") ;							    		
											c_Quant = Funcoes.string_Right(c_Quant, 7) ;
											c_Quant = Funcoes.string_Zerar("", 7 - c_Quant.length(), " ") + c_Quant ;
										} else {									    		
											tmp_linhaImp = Funcoes.Mid(tmp_linhaImp, 0, 16) ;						    		
											tmp_linhaImp = tmp_linhaImp + Funcoes.string_Zerar("", 16 - tmp_linhaImp.length(), " ") ;							    		
											c_Quant = Funcoes.string_Right(c_Quant, 6) ;
											c_Quant = Funcoes.string_Zerar("", 6 - c_Quant.length(), " ") + c_Quant ;							    		
											c_Quant = c_Quant + "  " + Funcoes.string_Zerar(FuncoesDB.cs(mCursor ,"Unidade"), 3 );
										}						    							    			
										c_LinhaPreco = Funcoes.string_Right(c_LinhaPreco, 7) ;
										c_LinhaPreco = Funcoes.string_Zerar("", 7 - c_LinhaPreco.length(), " ") + c_LinhaPreco ;						    	    
										tmp_linhaImp = tmp_linhaImp + " " + c_Quant + " " + c_LinhaPreco + "  " + c_Iva ; 
																										
										zprinter.L(Funcoes.string_TiraAcentos(tmp_linhaImp),0 , zprinter.getPrintCols());
										zprinter.NewLine();							    	    
									}
								
									// Alternative layout: name 26 + 1 + VAT 9 + 1 + total 10 = 47.
									// The "quantity X price" row follows only when the quantity is
									// not exactly 1. This test is independent of the one above, so
									// with both flags set each line prints in both layouts.
									if (MainMod.config_UtilConfGeral.ImpProdutoNumaSoLinhaAlternativa==1) {
										
										// Uses c_ProdutoLinha, because tmp_linhaImp may already
										// have been rebuilt by the one-line layout above.
										tmp_linhaImp = Funcoes.Mid(c_ProdutoLinha, 0, 26) ;
										tmp_linhaImp = tmp_linhaImp + Funcoes.string_Zerar("", 26 - tmp_linhaImp.length(), " ") ;
										
										
										if (MainMod.config_UtilConfGeral.ImpUnidade == 0){    		
												c_Quant = Funcoes.string_Right(c_Quant, 10) ;
												c_Quant = Funcoes.string_Zerar("", 10 - c_Quant.length(), " ") + c_Quant ;
										} else {				    		    		    
												c_Quant = Funcoes.string_Right(c_Quant, 8) ;
												c_Quant = Funcoes.string_Zerar("", 8 - c_Quant.length(), " ") + c_Quant ;

												c_Quant = c_Quant  + " " + Funcoes.string_Zerar( FuncoesDB.cs(mCursor ,"Unidade") , 3, " " ) ;								    	    
										}
										

										c_LinhaPreco = Funcoes.string_Right(c_LinhaPreco, 10) ;
										c_LinhaPreco = Funcoes.string_Zerar("", 10 - c_LinhaPreco.length(), " ") + c_LinhaPreco ; 
										
										c_LinhaValor = Funcoes.string_Right(c_LinhaValor, 10) ;
										c_LinhaValor = Funcoes.string_Zerar("", 10 - c_LinhaValor.length(), " ") + c_LinhaValor ;
										
										
										tmp_linhaImp = tmp_linhaImp + " " + c_Iva + " " + c_LinhaValor  ;
																								

										zprinter.L(Funcoes.string_TiraAcentos(tmp_linhaImp),0, zprinter.getPrintCols());
										zprinter.NewLine();	
										
										// The exact comparison with 1 means a quantity such as
										// 1.000 still counts as 1 and skips the extra row.
										if (FuncoesDB.cd(mCursor ,"QuantNormal") != 1) {
											tmp_linhaImp = " " + c_Quant + " X " + c_LinhaPreco ;							
											zprinter.L(Funcoes.string_TiraAcentos(tmp_linhaImp),0, zprinter.getPrintCols());
											zprinter.NewLine();
										}					
										
									}
								
							}

							

							// Imprimir Lote
							String c_Lote = FuncoesDB.cs(mCursor , "Lote").trim();
							// The validity line is printed only together with a non-blank lot.
							if (!c_Lote.equals("")) {
								// Imprimir Lote
								tmp_linhaImp = "(Lote: " + FuncoesDB.cs(mCursor , "Lote").trim() + ")";
								zprinter.L(" " + Funcoes.string_TiraAcentos(tmp_linhaImp), 0 , zprinter.getPrintCols());									
								
								zprinter.NewLine();
								
								// Imprimir Validade do Lote 
								tmp_linhaImp = "(Validade: " + FuncoesDB.cs(mCursor , "DataValidade").trim() + ")";
								zprinter.L(" " + Funcoes.string_TiraAcentos(tmp_linhaImp), 0 , zprinter.getPrintCols());									
								zprinter.NewLine();														
							}
							
							// Desconto %
							if ((mCursor.getDouble(mCursor.getColumnIndex("DescontoPer1"))) +
								(mCursor.getDouble(mCursor.getColumnIndex("DescontoPer2"))) +
								(mCursor.getDouble(mCursor.getColumnIndex("DescontoPer3"))	) != 0) {
								
								tmp_linhaImp = "" ;
								if ((mCursor.getDouble(mCursor.getColumnIndex("DescontoPer1"))) != 0) {
									tmp_linhaImp = Funcoes.string_FDNum((mCursor.getDouble(mCursor.getColumnIndex("DescontoPer1"))), 2);
								}
								if ((mCursor.getDouble(mCursor.getColumnIndex("DescontoPer2"))) != 0) {
									if (tmp_linhaImp.trim().length() > 0) tmp_linhaImp = tmp_linhaImp + "+" ;
									tmp_linhaImp = tmp_linhaImp + Funcoes.string_FDNum((mCursor.getDouble(mCursor.getColumnIndex("DescontoPer2"))), 2);
								}
								if ((mCursor.getDouble(mCursor.getColumnIndex("DescontoPer3"))) != 0) {
									if (tmp_linhaImp.trim().length() > 0) tmp_linhaImp = tmp_linhaImp + "+" ;
									tmp_linhaImp = tmp_linhaImp + Funcoes.string_FDNum((mCursor.getDouble(mCursor.getColumnIndex("DescontoPer3"))), 2);
								}						
								tmp_linhaImp = "Desc. % " + tmp_linhaImp ;
								zprinter.L(tmp_linhaImp , 5);
								zprinter.NewLine();		
							}
												
							// Imprimir Outros Impostos
							if ((FuncoesDB.cs(mCursor, "OutrosImpLinha")).trim().length() > 0) {
								tmp_linhaImp = Funcoes.string_TiraAcentos(FuncoesDB.cs(mCursor, "OutrosImpLinha"));
								zprinter.LMultiLine(tmp_linhaImp, false);							
							}

							// Imprimir Observações
							if ((FuncoesDB.cs(mCursor ,"ObsLinha")).trim().length() > 0){
								tmp_linhaImp = Funcoes.string_TiraAcentos(FuncoesDB.cs(mCursor , "ObsLinha"));
								zprinter.LMultiLine(tmp_linhaImp, false);
							}
							
							
							// Imprimir Referencia Guia da linha
							if (tmp_QuantReferencia.length() > 0) {
								tmp_linhaImp = " -Ref. a " + Funcoes.string_TiraAcentos(tmp_QuantReferencia);
								zprinter.L(tmp_linhaImp,0);
								zprinter.NewLine();
							}			
							
						} while (mCursor.moveToNext());

						
						zprinter.NewLine();					
						zprinter.L(Funcoes.string_getString("=" ,zprinter.getPrintCols()));
						zprinter.NewLine();					
						zprinter.L("IVA");
						// The rate and incidence columns are placed at getPrintCols() - 32 and -
						// 16. On 48 columns that is 16 and 32.
						zprinter.R("Taxa", zprinter.getPrintCols() - 32);
						zprinter.R("Incidencia", zprinter.getPrintCols() - 16);
						zprinter.R("Valor", zprinter.getPrintCols());
						for (DocIva item : mArrDocIvas) {
							if (item.Codigo.trim().length() > 0) {
								zprinter.NewLine();
								zprinter.L("[" + item.Codigo + "]");
								zprinter.R(Funcoes.string_FDNum(item.Taxa, 2) + "%", zprinter.getPrintCols() - 32);
								// Incidence is printed net of that rate's discount. For example,
								// Valor 100 with Desconto 5 prints 95.
								zprinter.R(Funcoes.string_FDNum((item.Incidencia - item.Desconto), it_CasasDecValores), zprinter.getPrintCols() - 16);
								zprinter.R(Funcoes.string_FDNum(item.ValIva, it_CasasDecValores));
								// The exemption reason is shown only for a 0% rate that has a
								// non-blank MotivoIse.
								if (item.Taxa == 0) {
									if (item.MotivoIse.trim().length() > 0) {
										zprinter.NewLine();
										zprinter.L(" -" + item.MotivoIse );
									}
								}							
							}
						}
										
						zprinter.NewLine();
						zprinter.L(Funcoes.string_getString("=" ,zprinter.getPrintCols()));										

						
						tmp_linhaImp = ""  ;
						// Observações do Documento
						if (DocObservacao.trim().length() > 0) {
							tmp_linhaImp = DocObservacao ;
							zprinter.NewLine(); 
							zprinter.LMultiLine(Funcoes.string_TiraAcentos(tmp_linhaImp), false);
							zprinter.L(Funcoes.string_getString("=" ,zprinter.getPrintCols()));						
						}
						zprinter.NewLine(); 
						zprinter.SetBold(1);
						zprinter.L("Total Iliquido");
						zprinter.R(Funcoes.string_FDNum(DocTotalIliquido, it_CasasDecValores));
						zprinter.NewLine();
						zprinter.L("Total Desconto");
						zprinter.R(Funcoes.string_FDNum(DocTotalDesconto, it_CasasDecValores));
						zprinter.NewLine();
						zprinter.L("Total Iva");
						zprinter.R(Funcoes.string_FDNum(DocTotalIva, it_CasasDecValores));
						
						if (DocTotalOutrosImpos != 0) {						
							zprinter.NewLine();
							zprinter.L("Total Out. Imp. (n/ suj. IVA)");
							zprinter.R(Funcoes.string_FDNum(DocTotalOutrosImpos, it_CasasDecValores));						
						}

						if (DocValor_IRS != 0){
							zprinter.NewLine();
							zprinter.L("Reten. Fonte");						
							zprinter.R(Funcoes.string_FDNum( DocValor_IRS , it_CasasDecValores));						
						}
						
						if (DocDescontoFinanceiro != 0){
							zprinter.NewLine();
							zprinter.L("Desconto Financeiro");						
							zprinter.R( Funcoes.string_FDNum(DocDescontoFinanceiro, it_CasasDecValores));						
						}
						
						zprinter.NewLine();
						zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
						zprinter.L("TOTAL GERAL");
						zprinter.R(Funcoes.string_FDNum(DocTotalDocumento, it_CasasDecValores));
						
						zprinter.NewLine();
						zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
					

						// Payment lines are read from MovCaixa unless AfectaCaixa is "NA". With no
						// MovCaixa rows, one payment line made from PagaComoDesc and Entregou is
						// printed when Afecta starts with "S" or is "NA".
						if ( !IMP_ComAfectacaoCaixa.equals("NA")	){
							Cursor mCursorAux = DBImpTransf.rawQuery_COLLATE("Select * from MovCaixa", null);
							
							if (mCursorAux != null) {
								if (mCursorAux.moveToFirst()){
									zprinter.NewLine();							
									zprinter.L("Pagamento:");
									
									do {
										zprinter.L(FuncoesDB.cs(mCursorAux, "Descricao"), 15);
										zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(mCursorAux, "ValorTotal") , it_CasasDecValores));							
										zprinter.NewLine();		
									} while (mCursorAux.moveToNext());						
									
									// Entregou and change print only when the amount handed over
									// exceeds the document total. For example, 20 against 17.35
									// prints change 2.65.
									if (DocTotalEntregou > DocTotalDocumento){							
										zprinter.L("Entregou:");
										zprinter.R(Funcoes.string_FDNum(DocTotalEntregou , it_CasasDecValores));
										zprinter.NewLine();		
										zprinter.L("Troco:");
										zprinter.R(Funcoes.string_FDNum( (DocTotalEntregou - DocTotalDocumento) , it_CasasDecValores));
										zprinter.NewLine();
									}								
								} else {
									if (DocAfecta.startsWith("S") || DocAfecta.equals("NA")){			
										zprinter.NewLine();
										zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
										zprinter.L("Pagamento:");
										zprinter.L(DocPagaDesc, 15);
										zprinter.R(Funcoes.string_FDNum(DocTotalEntregou, it_CasasDecValores));									
										zprinter.NewLine();		
										
										if (DocTotalEntregou > DocTotalDocumento){							
											zprinter.L("Entregou:");
											zprinter.R(Funcoes.string_FDNum(DocTotalEntregou , it_CasasDecValores));
											zprinter.NewLine();		
											zprinter.L("Troco:");
											zprinter.L(DocPagaDesc, 15);										
											zprinter.R(Funcoes.string_FDNum( (DocTotalEntregou - DocTotalDocumento) , it_CasasDecValores));										
											zprinter.NewLine();		
										}
									}
								}
								mCursorAux.close(); 
							}
						}
						
						zprinter.NewLine(); 
						// Nota Certificação
						zprinter.SetBold(1);
						zprinter.L(DocNotaCertificacao);					
						zprinter.NewLine();					
														
						zprinter.SetBold(0);
													
						// The legal information text prints only when the setting is non-blank,
						// with accents removed.
						if (MainMod.config_ParamGeral_OutrosDados.DC1442015_Informacao.trim().length()>0) {
							zprinter.NewLine(); 
							zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral_OutrosDados.DC1442015_Informacao));
							zprinter.NewLine(); 
						}
						
						// Load, unload, plate and dispatch lines are printed only when
						// DocConferencia is 0.
						if (DocConferencia ==0) {
							// Apenas se não for um documento de Conferencia																	
							// Dados de Transporte						
							if (DocTransMorada.trim().length() > 0) {							
								zprinter.NewLine(); 
								zprinter.L("Carga:");
								zprinter.L(DocTransMorada, 13);
								zprinter.NewLine(); 
								zprinter.L(DocTransCodPostal + " " + DocTransLocalidade, 13);
								zprinter.NewLine(); 
								zprinter.L("Data / Hora : " + DocTransDtInicio + " " + DocTransHorInicio, 13);							
								
							}
							if (DocTransDescMorada.trim().length() > 0) {
								zprinter.NewLine(); 
								zprinter.L("Descarga:");
								zprinter.L(DocTransDescMorada, 13);					
								zprinter.NewLine(); 
								zprinter.L(DocTransDescCodPostal + " " + DocTransDescLocalidade, 13);					
								zprinter.NewLine(); 
								zprinter.L("Data / Hora : " + DocTransDtFim + " " + DocTransHorFim, 13);							
							}
							if (DocMatricula.trim().length() > 0) {
								zprinter.NewLine(); 
								zprinter.L("Matricula: " );
								zprinter.L(Funcoes.string_TiraAcentos(DocMatricula), 13);							
							}
							if (DocRefVeiculo.trim().length() > 0) {
								zprinter.NewLine(); 
								zprinter.L("Expedicao: " );
								zprinter.L(Funcoes.string_TiraAcentos(DocRefVeiculo), 13);
							}
							
						}
						
						
						// DocNaoFatura is tested without trim, so a value of only spaces still
						// prints a line.
						if (DocNaoFatura.length() > 0) {
							zprinter.NewLine();
							zprinter.L(DocNaoFatura);
						}			
						
						// One blank line is added before the observations when any of Obs1 to Obs3
						// is non-blank.
						if ((MainMod.config_UtilConfGeral.Obs1.trim().length() +
								MainMod.config_UtilConfGeral.Obs2.trim().length() +
								MainMod.config_UtilConfGeral.Obs3.trim().length()) > 0) {
							zprinter.NewLine();								
							
						}				
						if (MainMod.config_UtilConfGeral.Obs1.trim().length() > 0) {
							zprinter.NewLine();
							zprinter.L(MainMod.config_UtilConfGeral.Obs1);
						}
						if (MainMod.config_UtilConfGeral.Obs2.trim().length() > 0) {
							zprinter.NewLine();
							zprinter.L(MainMod.config_UtilConfGeral.Obs2);
						}
						if (MainMod.config_UtilConfGeral.Obs3.trim().length() > 0) {
							zprinter.NewLine();
							zprinter.L(MainMod.config_UtilConfGeral.Obs3);					
						}
						zprinter.NewLine();
						zprinter.NewLine();
						
						if (DocAutoFaturacao==1){						
							String tmp_IvaCaixaMsg = "Documento de Autofaturacao" ;
							zprinter.NewLine();
							zprinter.SetBold(0);
							zprinter.L(tmp_IvaCaixaMsg);
						}
						
						if (DocRefForma.trim().length() > 0){
							String tmp_IvaCaixaMsg = "Referente a:"+DocRefForma ;
							zprinter.NewLine();
							zprinter.SetBold(0);
							zprinter.L(tmp_IvaCaixaMsg);						
						}
						
						if (DocRefATCodID.trim().length() > 0){
							String tmp_IvaCaixaMsg = "Id. AT: "+DocRefATCodID ;
							zprinter.NewLine();
							zprinter.SetBold(0);
							zprinter.L(tmp_IvaCaixaMsg);						
						}					
						
						
						// Regime de IVA de caixa
						if (DocIvaCaixa ==1) {
							String tmp_IvaCaixaMsg = "IVA - regime de caixa" ;
							zprinter.NewLine();
							zprinter.SetBold(1);
							zprinter.L(tmp_IvaCaixaMsg);
							
							// Resumo dos IVAs apenas para documentos do tipo RC
							if (DocClassificaDocumento.equals("RC")) {							
								Cursor mCursorAux = DBImpTransf.rawQuery_COLLATE(
										"Select TaxIva, Incidencia, Montante from V_AtribuiIvaCaixa_Resumo " +
										"Where Tipo0=? and Num0=? and Ano0=? Order by TabIva ", 
										new String[]{m_tipo, m_numero , m_ano });
								if (mCursorAux != null) {
									if (mCursorAux.moveToFirst()) {
										zprinter.NewLine();
										zprinter.SetBold(0);									
										
										zprinter.L(Funcoes.string_getString("=" ,zprinter.getPrintCols()));
										zprinter.NewLine();
										
										zprinter.R("IVA", zprinter.getPrintCols() - 32);
										zprinter.R("Incidencia", zprinter.getPrintCols() - 16);
										zprinter.R("Valor", zprinter.getPrintCols());
										
										do { 
											zprinter.NewLine();
											zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(mCursorAux, "TaxIva"), 2), zprinter.getPrintCols() - 32);
											zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(mCursorAux, "Incidencia"), it_CasasDecValores), zprinter.getPrintCols() - 16);
											zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(mCursorAux, "Montante"), it_CasasDecValores), zprinter.getPrintCols()) ;
										} while (mCursorAux.moveToNext());

										zprinter.NewLine();
										zprinter.L(Funcoes.string_getString("=" ,zprinter.getPrintCols()));										
									}
									mCursorAux.close();								
								}							
							}										
						}										
						
						// The QR code is printed only when QRCode is non-blank. DocATCUD goes
						// along with its "ATCUD:" prefix already applied.
						if (DocQRCode.trim().length()>0) {						
							zprinter.printQRCode(DocQRCode, 37, DocATCUD);						
						}

						
						
						// The Multibanco block needs Afecta "D+" and a non-blank reference. The
						// amount always uses 2 decimals, regardless of the decimals settings.
						if (DocAfecta.equals("D+") && (DocReferencia.trim().length()>0)) {
							zprinter.C("Pagamento por Multibanco",0, zprinter.getPrintCols());
							zprinter.NewLine();
							zprinter.NewLine();
							zprinter.L("Entidade :", 2);
							zprinter.L(DocEntidade, 15);
							zprinter.NewLine();
							zprinter.L("Referência :", 2);
							zprinter.L(DocReferencia, 15);
							zprinter.NewLine();
							zprinter.L("Montante :", 2);
							zprinter.L(Funcoes.string_FDNum(DocValorMB, 2), 15);
							zprinter.NewLine();
							zprinter.L("Validade :", 2);
							zprinter.L(DocValidadeMB, 15);
							zprinter.NewLine();
							zprinter.NewLine();						
							zprinter.NewLine();
							zprinter.NewLine();
							zprinter.NewLine();
						}
												
					}																					
					mCursor.close();
				}						

			} catch (Exception e) {
				e.printStackTrace();
				m_lastError = e.getMessage();
			} finally {
				// The database is closed only if it is still open, on both the success path and
				// the failure path.
				if (DBImpTransf.Database().isOpen()) {
					DBImpTransf.close();
				}
			}
			return true;
		} catch (Throwable t) {
			throw rethrow$(t);
		}
	}
	
}
