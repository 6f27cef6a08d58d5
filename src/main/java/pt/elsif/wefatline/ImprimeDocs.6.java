package pt.elsif.wefatline;
import android.content.Context;
import android.database.Cursor;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

/**
 * Prints documents on a Bluetooth printer from data already staged in the DBImpDocs.db3 database.
 */
public class ImprimeDocs {

	
	private int m_via;
	private	String m_tipo;
	private String m_numero;
	private String m_ano;
	private String m_lastError = "";
	
	private BluetoothPrinter  zprinter;
	
	private String mDbImprimeTransf = "DBImpDocs.db3";
	
	Context m_ctx;
	
	/**
	 * Prints a 58 mm receipt from the tables in the transfer database. It returns true on every
	 * path, including errors, so callers must read m_lastError to tell failure from success.
	 */
	private boolean ImprimeRecibo58mm()
	{
	  DB_Transf l_transf = new DB_Transf(m_ctx,mDbImprimeTransf);
	  l_transf.open();
	  
	     try{
	      int casasDC = MainMod.config_UtilConfGeral.DecimaisImpTaloes;
	      // A receipt decimals setting of 0 means "not set" and falls back to the general decimal
	      // places.
	      if (casasDC == 0) casasDC = MainMod.config_ParamGeral.CasaDec;
	      
	      //----------
	      // Linhas de cabecalho do armazem
	      //----------
	      String lH1 = "";
	      String lH2 = "";
	      String lH3 = "";
	      String lH4 = "";
	      String lH5 = "";
	      String lH6 = "";
	      String lH7 = "";
	      Cursor cur = l_transf.rawQuery_COLLATE("Select * from ConfigArmazens",null);
	      // Only the first row of ConfigArmazens is used. With no row, all seven lines stay empty.
	      if (cur.moveToNext()){
	       lH1 = cur.getString(cur.getColumnIndex("Linha1"));
	       lH2 = cur.getString(cur.getColumnIndex("Linha2"));
	       lH3 = cur.getString(cur.getColumnIndex("Linha3"));
	       lH4 = cur.getString(cur.getColumnIndex("Linha4"));
	       lH5 = cur.getString(cur.getColumnIndex("Linha5"));
	       lH6 = cur.getString(cur.getColumnIndex("Linha6"));
	       lH7 = cur.getString(cur.getColumnIndex("Linha7"));
	      }      
	      cur.close();
	      cur = null;

	      double valpagar = 0 ;
	      String PagaComoDesc = "" ;
	      double Desconto = 0 ;
	      int AutoFact  = 0 ; 
	      String vX_Afecta = "";
	      int vX_IvaCaixa = 0;
	      String vX_TipoMovClassifica = "";
	      String vX_QRCode = "";
	      String Contribuinte = "" ;
	      String vX_ATCUD = "";
	      String Atribuicoes = "";
	
	      String vFDNum = "";
	      
	      String vXmorada = "";
	      String vXcodpostal = "";
	      String vXcodpostalDesc = "";
	      String vXobserva   = "" ;

	      String vX_respVendedor = "";
	      String vX_Tipo_Desc = "";
	      double vX_Saldo_Cli = 0;
	      
	      Cursor cXVenda = l_transf.rawQuery_COLLATE("Select * from ImpRecibo",null);
	
	      String mDescricaoVia = "";
	      // Via codes outside 0 to 4 leave the label empty.
	      if (m_via == 0) { mDescricaoVia = "Segunda Via";}
	      if (m_via == 1) { mDescricaoVia = "Original";} 
	      if (m_via == 2) { mDescricaoVia = "Duplicado";}
	      if (m_via == 3) { mDescricaoVia = "Triplicado";}
	      if (m_via == 4) { mDescricaoVia = "Quadruplicado";}
	      
	      String vX_NotaCertificacao = "";
	    		  
	    if (cXVenda != null){
	      if (cXVenda.moveToFirst()){
	       AutoFact = FuncoesDB.ci(cXVenda,"AutoFacturacao");
	       
	       Atribuicoes = FuncoesDB.cs(cXVenda,"Atribuicoes");
	       // Na segunda via as atribuicoes sao obrigatorias quando activas
	       if ((MainMod.config_UtilConfGeral.ActivaAtribuicoes.equals("1")) && (m_via == 0) && ((Atribuicoes.trim()).length()==0))
	       {
	        // When attributions are active, a second copy (m_via 0) with blank Atribuicoes prints
	        // nothing and leaves this message; the finally block still closes the database.
	        m_lastError = "Não pode imprimir o recibo porque o mesmo não tem atribuições definidas! ";
	        cXVenda.close();
	        cXVenda = null;
	        return true; 
	       }
		   
		   vX_QRCode	= FuncoesDB.cs(cXVenda,"QRCode");
	
	    	    vX_Afecta            =   FuncoesDB.cs(cXVenda, "Afecta");
	        	PagaComoDesc		=	Funcoes.string_TiraAcentos(  FuncoesDB.cs(cXVenda, "PagaComoDesc"));
	    	    valpagar			=	 FuncoesDB.cd(cXVenda, "TotalDoc");
	    	    Desconto           =	 FuncoesDB.cd(cXVenda, "Desconto");
	        	String vX_Codigo			=	FuncoesDB.cs(cXVenda, "Codigo");
	        	String vX_Descricao			=	Funcoes.string_TiraAcentos(FuncoesDB.cs(cXVenda, "Descricao"));
	    	    vXmorada			=	Funcoes.string_TiraAcentos(  FuncoesDB.cs(cXVenda, "Morada"));
	    	    vXcodpostal		    =	FuncoesDB.cs(cXVenda, "CodPostal");
	    	    vXcodpostalDesc     =	Funcoes.string_TiraAcentos(  FuncoesDB.cs(cXVenda, "CodPostalDesc"));
	        	Contribuinte 		=	FuncoesDB.cs(cXVenda, "Contribuinte");
	    	    vX_Tipo_Desc			=	            Funcoes.string_TiraAcentos(FuncoesDB.cs(cXVenda, "TipoDesc"));
	    	    vX_respVendedor         =               Funcoes.string_TiraAcentos(FuncoesDB.cs(cXVenda, "VendedorDesc"));
	        	String vX_O_descricao 	=	Funcoes.string_TiraAcentos(FuncoesDB.cs(cXVenda, "Deferencia"));
	    	    FuncoesDB.cs(cXVenda, "Data");
	    	    vX_NotaCertificacao =	FuncoesDB.cs(cXVenda, "NotaCertificacao");
	    	    vX_IvaCaixa 			=	FuncoesDB.ci(cXVenda, "IvaCaixa");
	        	vX_TipoMovClassifica 		=	FuncoesDB.cs(cXVenda, "TipoMovClassifica");
			    vXobserva			=	FuncoesDB.cs(cXVenda, "Observa");
			    vX_ATCUD          =	FuncoesDB.cs(cXVenda, "ATCUD");
	
	           // The prefix is added only when a code exists, so an empty ATCUD stays empty as the
	           // QR caption.
	           if (vX_ATCUD.trim().length() > 0) vX_ATCUD = "ATCUD:"+vX_ATCUD;
	          
	    	    int vX_mostrarSaldoCli = 0 ;
	    	    
	    	    // The client balance is skipped for the same Afecta values that use the
	    	    // single-payment fallback below.
	    	    if ((MainMod.config_UtilConfGeral.ImpSaldoClienteTalao == 1) && (!vX_Afecta.startsWith("S")) && (!vX_Afecta.equals("NA"))){
	    	      vX_mostrarSaldoCli = 1 ;
	    	      // If no balance row exists, the balance prints as 0.
	    	      Cursor mcur = l_transf.rawQuery_COLLATE("Select SaldoCli from SaldoCli ",null);
	    	      if (mcur.moveToNext()){
	    	       vX_Saldo_Cli = mcur.getDouble(0);
	    	      }
	    	      else{
	    	       vX_Saldo_Cli = 0;
	    	      }
	    	      mcur.close();
	    	      mcur = null;
	    	    }
	    	    
	    	    zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
	    	    // Cabecalho do Talao/Recibo
	    	    
	    	    zprinter.SetBold(2);
	    	    zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(lH1)));zprinter.NewLine();
	    	    zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
	    	    zprinter.SetBold(0);
	    	    zprinter.L((Funcoes.string_TiraAcentos(lH2)));zprinter.NewLine();
	    	    zprinter.L(Funcoes.string_TiraAcentos(lH3));zprinter.NewLine();
	    	    if (lH4.trim().length() > 0) {zprinter.L(Funcoes.string_TiraAcentos(lH4));zprinter.NewLine();}
	    	    if (lH5.trim().length() > 0) {zprinter.L(Funcoes.string_TiraAcentos(lH5));zprinter.NewLine();}
	    	    if (lH6.trim().length() > 0) {zprinter.L(Funcoes.string_TiraAcentos(lH6));zprinter.NewLine();}
	    	    if (lH7.trim().length() > 0) {zprinter.L(Funcoes.string_TiraAcentos(lH7));zprinter.NewLine();}

	    	    //--------------------------------------------------------------------
	    	    // Tipo de via do documento
	    	    //--------------------------------------------------------------------
	    	    zprinter.SetBold(1);
	    	    zprinter.R(mDescricaoVia);zprinter.NewLine();
	    	    zprinter.SetBold(0);
	    	    
	    	    zprinter.L(
	    	     Funcoes.string_getString("=",zprinter.getPrintCols())
	    	    );zprinter.NewLine();
	    	    
	    	    zprinter.L(vX_O_descricao);
	    	    
	    	    // The code line is left out when the code is longer than 10 characters, so it
	    	    // never pushes past the value column at 11.
	    	    if (vX_Codigo.length()<=10){
	    	     zprinter.NewLine();
	    	     zprinter.SetBold(1);
	    	     zprinter.L("C\u00F3digo :");
	    	     zprinter.L(vX_Codigo,11);
	    	    }
	    	    
	    	    zprinter.NewLine();
	    	    zprinter.SetBold(1);
	    	    zprinter.L("NOME :");
	    	    zprinter.L(vX_Descricao,11);zprinter.NewLine();zprinter.SetBold(0);
	    	    
	    	    zprinter.L("Contrib.:");
	    	    zprinter.L(GetContribImpDocCliRapid(Contribuinte),11);zprinter.NewLine();
	    	    zprinter.L("Morada:");
	    	    zprinter.L(vXmorada,11);
	    	    
	    	    // A postal code of exactly "0000000000" is treated as absent.
	    	    if (!vXcodpostal.equals("0000000000")){
	    	     zprinter.NewLine();
	    	     zprinter.L("C.Post.:");
	    	     zprinter.L(vXcodpostal+" "+vXcodpostalDesc,11);   
	    	    }
	    	    if (vX_mostrarSaldoCli != 0){
	    	      zprinter.NewLine();
	    	      zprinter.L("Saldo do Cliente (a Data):");
	    	      zprinter.R(Funcoes.string_FDNum(vX_Saldo_Cli,casasDC));
	    	    }
	    	    
	    	    zprinter.NewLine();
	    	    zprinter.L(
	       	     Funcoes.string_getString("=",zprinter.getPrintCols())
	    	      );zprinter.NewLine();
	    	    
	    	    zprinter.L(vX_Tipo_Desc);
	    	    zprinter.NewLine();
	    	    //Num. Documento A.T.
	    	    zprinter.L(
	    	    		(FuncoesDB.cs(cXVenda, "NumDocAT"))
	    	    		);zprinter.NewLine();
	    	    
	    	    // The seller name is cut to 25 characters so it fits after "Vend.:" on one line.
	    	    if (vX_respVendedor.length()>25) {vX_respVendedor = vX_respVendedor.substring(0,25);}
	    	    zprinter.L(  "Vend.:"+vX_respVendedor);zprinter.NewLine();
	    	  
	    	    zprinter.L(
	    	    		"Data: "+
	    	    		(FuncoesDB.cs(cXVenda, "Data"))
	    	    		);zprinter.NewLine();
	    	    
	    	    zprinter.L(
	       	     Funcoes.string_getString("-",zprinter.getPrintCols())
	    	      );
	    	    
	    	    // The total is written out in words, in euros, for the receipt sentence.
	    	    vFDNum = Funcoes.string_Extenso(valpagar, "EUROS", "M");
	    	    String imp = "Recebemos de V. Exas. o montante de "+vFDNum;
	    	    
	    	    zprinter.NewLine();
	    	    zprinter.LMultiLine(Funcoes.string_TiraAcentos(
	    	    		   imp
	    	    		    ),false);
	    	    
	    	    zprinter.L(
	       	     Funcoes.string_getString("=",zprinter.getPrintCols())
	    	      );
	           if (vXobserva.trim().length() > 0){zprinter.NewLine();zprinter.LMultiLine(Funcoes.string_TiraAcentos(vXobserva), false);zprinter.NewLine();
	            zprinter.L(
	            Funcoes.string_getString("=",zprinter.getPrintCols())
	             );
	           }
	      } 
	      cXVenda.close();
	      cXVenda = null;

	      zprinter.NewLine();
	      zprinter.SetBold(0);

	      // Formas de pagamento
	      Cursor cur_pag = l_transf.rawQuery_COLLATE("Select * from MovCaixa",null);
	      // Payments, the certification note and the totals print whenever ImpRecibo could be
	      // queried, even if it returned no row.
	      if (cur_pag != null){
	    	  if (cur_pag.moveToFirst()){
	    		  zprinter.L("Pagamento");
	    		  do{
	    			  zprinter.L(FuncoesDB.cs(cur_pag,"Descricao"),12);
	    			  zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(cur_pag,"ValorTotal"),casasDC));
	    			  zprinter.NewLine();
	    		  }while (cur_pag.moveToNext());
	    	  }
	    	  else if (vX_Afecta.startsWith("S") || vX_Afecta.equals("NA")){
	    		  zprinter.L("Pagamento");
	    		  zprinter.L(PagaComoDesc,12);
	    		  zprinter.R(Funcoes.string_FDNum(valpagar,casasDC));
	    		  zprinter.NewLine();
	    	  }
	    	  cur_pag.close();
	    	  cur_pag = null;
	      }

	      zprinter.L(
	    	Funcoes.string_getString("-",zprinter.getPrintCols())
	      );
	      zprinter.NewLine();
	      zprinter.SetBold(1);
	      zprinter.L(vX_NotaCertificacao);
	      zprinter.NewLine();

	      // The discount line appears only for a nonzero discount.
	      if (Desconto != 0){
	    	  zprinter.NewLine();
	    	  zprinter.NewLine();
	    	  zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
	    	  zprinter.L("Desconto PP");
	    	  zprinter.R(Funcoes.string_FDNum(Desconto,casasDC));
	      }

	      zprinter.NewLine();
	      zprinter.NewLine();
	      // The larger font set here stays active until the next PFont call.
	      zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
	      zprinter.L("TOTAL GERAL");
	      zprinter.R(Funcoes.string_FDNum(valpagar,casasDC));

	    		Cursor cur_aux =null;
	    	      
	    		  if (AutoFact == 1){
	    		    zprinter.NewLine();
	    		    zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
	    		    zprinter.SetBold(0);
		    	    zprinter.L("Documento de Autofaturacao");
	    		  }
	    		  
	    		  if ((Atribuicoes.trim()).length()>0){
	    				zprinter.NewLine();
	    				zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
	    				zprinter.SetBold(0);
	    				zprinter.L("Referente a:"+Atribuicoes);
	    				zprinter.NewLine();
	    		  }
	    		  
		    		  // Regime IVA
		    		  if (vX_IvaCaixa == 1){
		    			  zprinter.NewLine();
		    			  zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
		    			  zprinter.SetBold(0);
		    			  zprinter.L("IVA - regime de caixa");
		    			  
		    	    	  if (vX_TipoMovClassifica.equals("RC")) {
				    	  		// The parameters are bound in the order type, number, year, and
				    	  		// must match the placeholders of getReciboIvaCaixaSQL().
				    	  		cur_aux = l_transf.rawQuery_COLLATE(getReciboIvaCaixaSQL(),new String[]{m_tipo,m_numero,m_ano});
				    			if (cur_aux != null){
				    				if (cur_aux.moveToFirst()){
				    					zprinter.NewLine();
				    					zprinter.SetBold(0);
				    					zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));
				    					zprinter.NewLine();                     
				    					// The three columns are right-aligned to end 16 columns
				    					// apart; with 48 print columns they end at 16, 32 and 48.
				    					zprinter.R("IVA",zprinter.getPrintCols()-32);
				    					zprinter.R("Incidencia",zprinter.getPrintCols()-16);
				    					zprinter.R("Valor",zprinter.getPrintCols());
				    					do{
				    						zprinter.NewLine();
				    						// The tax rate always uses 2 decimals, while incidence
				    						// and amount use CasaDec instead of casasDC.
				    						zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(cur_aux,"TaxIva"),2),zprinter.getPrintCols()-32); //TaxIva
				    						zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(cur_aux,"Incidencia"),MainMod.config_ParamGeral.CasaDec),zprinter.getPrintCols()-16);//Incidencia
				    						zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(cur_aux,"Montante"),MainMod.config_ParamGeral.CasaDec),zprinter.getPrintCols()); //Montante
				    					}while (cur_aux.moveToNext());
				    					zprinter.NewLine();                     
				    					zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));
				    				}
				    				cur_aux.close();
				    				cur_aux = null;
				    			}
		    			  }
		    		  }
		    		  
	    		  // Without a QR code, four blank lines take the place of the feed the code would
	    		  // give.
	    		  if (vX_QRCode.trim().length()==0){
	    			  zprinter.NewLine();
	    			  zprinter.NewLine();
	    			  zprinter.NewLine();
	    			  zprinter.NewLine();
	    		  }
	    		  
	    		  if (vX_QRCode.trim().length()>0){
			    		zprinter.printQRCode(
			    				vX_QRCode
			    				,30
			    				,vX_ATCUD
			    				);
	    		  }
	    		  
	    		  zprinter.NewLine();
	    		  zprinter.NewLine();
	    		  zprinter.NewLine();
	    }
	     }
	      catch(Exception e)
	      {
	       e.printStackTrace();
	       // getMessage() can be null, so m_lastError may be null after an exception rather than
	       // empty.
	       m_lastError = e.getMessage();
	       return true;
	      } 
	      finally
	      {
	       // The database is closed only if it is still open, because the validation return and
	       // exceptions can both reach here.
	       if (l_transf.Database().isOpen() )
	       {
	    	   l_transf.close();
	       }
	      }
	      return true;
	}
}
