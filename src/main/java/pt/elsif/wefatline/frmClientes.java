/*
 * Shows the customer list and opens the add, edit and search screens from it. LoadClientes fetches
 * rows from the server through ServiceConnect into the local file named by mLocalDBName, and the
 * list then reads table Clientes from that file. The ProgressBar's visibility serves as a busy
 * flag: each of the five button handlers returns early while it is visible. Add and edit start
 * frmClientesIns for a result. onActivityResult then hides the bar and reloads the list, selecting
 * the returned code. Search opens frmClientes_DlgPesq, whose extra WHERE text is passed to
 * LoadClientes.
 */
package pt.elsif.wefatline;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

public class frmClientes extends EActivity
{ private Context mctx;
  /**
   * One file name is shared by the server download and the list's own query, so both always refer
   * to the same local database.
   */
  private String mLocalDBName = "LoadClientes.db3";  
  private EBotao butFechar, butAdicionar, butAlterar, butPesquisar, butRefresh;
  private ListViewManager lvwTabela;
  private ProgressBar pgLoading;
  
  // intent para abrir a activity ------------------------------------------------------------
  public static Intent getBaseIntent(Context ctx)
  { Intent mIntent = new Intent(ctx, frmClientes.class);
    return mIntent;
  }
  
  // Event on create - INITS --------------------------------------------------
  @Override protected void onCreate(Bundle savedInstanceState) 
	{ super.onCreate(savedInstanceState);
	  mctx = this;
	  this.setContentView(R.layout.frmclientes);
	  MainMod.Aplica_Gradientes_Activity(this, R.id.loBase, true);
			
	  // inits
	  lvwTabela = (ListViewManager) findViewById(R.id.lvwTabela);
	  lvwTabela.e_setCabHeight(MainMod.config_alturacabvw);
	  lvwTabela.e_setRowHeight(50);	  
	  lvwTabela.e_setSorted(true);
	  
	  // Adds the columns to the listview
	  lvwTabela.e_addColumn(new ListViewColumn("Codigo", "Código", 100, 0, 0, "", 0));
	  lvwTabela.e_addColumn(new ListViewColumn("Descricao", "Descrição", 300, 0, 0, "", 0));
	  lvwTabela.e_addColumn(new ListViewColumn("Contribuinte", "Contribuinte", 120, 0, 0, "", 0));
	  lvwTabela.e_addColumn(new ListViewColumn("Telefone", "Telefone", 200, 0, 0, "", 0));
	  lvwTabela.e_addColumn(new ListViewColumn("Telemovel", "Telemóvel", 200, 0, 0, "", 0));
	  lvwTabela.e_addColumn(new ListViewColumn("Fax", "Fax", 100, 0, 0, "", 0));
	  lvwTabela.e_addColumn(new ListViewColumn("Email", "Email", 250, 0, 0, "", 0));
	  lvwTabela.e_addColumn(new ListViewColumn("Situacao", "Situação", 90, 2, 0, "", 0));
	  
	  // Eventos ------------------------------------------------------------------------------------------------------------------------
	  butAdicionar = (EBotao) findViewById(R.id.butAdicionar);
	  butAdicionar.setOnClickListener(new View.OnClickListener() 
	  { @Override public void onClick(View v)
	  	{ if (isBusy()) { return; }
	  	  // Access is checked by form name, caption and button name; when access is denied, an
	  	  // alert is shown before the busy flag is set, so the screen stays usable.
	  	  if (!MainMod.CheckAcesso("frmClientes", "Ficha de Clientes", "butAdicionar")) { new EAlert(mctx).e_ShowInfoAlert("Atenção", "Acesso negado!", "Ok", null); return; }
	  	  // Showing the bar before the activity starts blocks further clicks until
	  	  // onActivityResult hides it again.
	  	  pgLoading.setVisibility(ProgressBar.VISIBLE);
	  	  Intent mIntent = frmClientesIns.getBaseIntent(mctx, "","N");
	      startActivityForResult(mIntent, MainMod.FRMCLIENTESINS);			  		
	  	}		
	  });
		
	  butAlterar = (EBotao) findViewById(R.id.butAlterar);
	  butAlterar.setOnClickListener(new View.OnClickListener() 
	  { @Override public void onClick(View v)
	    { if (isBusy()) { return; }
	      if (!MainMod.CheckAcesso("frmClientes", "Ficha de Clientes", "butAlterar")) { new EAlert(mctx).e_ShowInfoAlert("Atenção", "Acesso negado!", "Ok", null); return; }	  	  		  	
	    	if (lvwTabela.e_getRecordCount() == 0) { return; }	  
	      // A blank code aborts before the bar is shown, so an empty value never leaves the screen
	      // in the busy state.
	      String mCodigo = lvwTabela.e_getStringColumnValue("Codigo");
	      if (mCodigo.trim().length() == 0) { return; }
	      
	      pgLoading.setVisibility(ProgressBar.VISIBLE);
	      // Same form as the add button, but opened with the chosen code and mode "A" instead of
	      // an empty code and "N".
	      Intent mIntent = frmClientesIns.getBaseIntent(mctx, mCodigo,"A");
		    startActivityForResult(mIntent, MainMod.FRMCLIENTESINS);			  		
	  	}			 
	  });

	  butPesquisar = (EBotao) findViewById(R.id.butPesquisar);
	  butPesquisar.setOnClickListener(new View.OnClickListener() 
	  { @Override public void onClick(View v)
	  	{ if (isBusy()) { return; }
	  	  if (!MainMod.CheckAcesso("frmClientes", "Ficha de Clientes", "butPesquisar")) { new EAlert(mctx).e_ShowInfoAlert("Atenção", "Acesso negado!", "Ok", null); return; }
	  	  // The bar stays visible while the dialog is open, and the dialog's listener hides it on
	  	  // both confirm and cancel.
	  	  pgLoading.setVisibility(ProgressBar.VISIBLE);
	  	  
        frmClientes_DlgPesq dlg = new frmClientes_DlgPesq(mctx);
        dlg.setOnPesqListenere(new frmClientes_DlgPesq.onPesqListener() 
        { @Override public void onPesq(boolean confirm, String SqlAdic) 
        	{ pgLoading.setVisibility(ProgressBar.GONE);
        		// SqlAdic is appended to the WHERE clause in doInBackground; the empty code means
        		// the first row is selected afterwards.
        		if (confirm) { new LoadClientes(SqlAdic,"").execute(); }
        	}
        });        
        dlg.show();	  	  
	  	}			  
	  });
	  
	  butRefresh = (EBotao) findViewById(R.id.butRefresh);
	  butRefresh.setOnClickListener(new View.OnClickListener()
	  { @Override public void onClick(View v)
	  	{ if (isBusy()) { return; }
	  		if (!MainMod.CheckAcesso("frmClientes", "Ficha de Clientes", "butRefresh")) { new EAlert(mctx).e_ShowInfoAlert("Atenção", "Acesso negado!", "Ok", null); return; }
	  		new LoadClientes("","").execute();
	  	}
	  });
	  
	  butFechar = (EBotao) findViewById(R.id.butFechar);
	  butFechar.setOnClickListener(new View.OnClickListener() 
	  { @Override public void onClick(View v) 
	  	{ if (isBusy()) { return; }
	  	  frmClientes.this.finish(); 
	  	}		
	  });

	  // Must be assigned before the initial LoadClientes below, because onPreExecute makes it
	  // visible.
	  pgLoading = (ProgressBar) findViewById(R.id.pgLoading);
	  
	  // load clientes
	  if (MainMod.config_UtilConfGeral.NaoCarregaFichasCliNaAbertura == 0)
    	new LoadClientes("","").execute();
	}
	
	/**
	 * Visibility doubles as the busy flag, set by each load or child screen and cleared when that
	 * work ends.
	 */
	private boolean isBusy() { return (pgLoading.getVisibility() == View.VISIBLE); }

	// Load Clientes
  private class LoadClientes extends EAsyncTask<Void, Void, RetDiversos>
  { private String mSqlAdic;
  	private String mCodigoToSel = "";
    /**
     * CodigoToSel names the row to select once loading ends; an empty value selects the first row.
     */
    public LoadClientes(String SqlAdic, String CodigoToSel) { super(); mSqlAdic = SqlAdic; mCodigoToSel = CodigoToSel; }
     
    @Override protected void onPreExecute() 
  	{ super.onPreExecute();
    	// This also sets the busy flag, so the buttons are ignored until onPostExecute.
    	pgLoading.setVisibility(ProgressBar.VISIBLE);
    	// The rows are replaced on the background thread, so the list lets go of them until onPostExecute.
    	lvwTabela.e_DestroyAdapter();
  	}
  
    @Override protected RetDiversos doInBackground(Void... params) 
    { RetDiversos mRetVal = null;
      
      mRetVal = new RetDiversos();
      // The configured filter and mSqlAdic are both appended after "NumRegisto >= 0", so each must
      // start with its own connective, as the " and ..." fragments from the search dialog do.
      String mcampobase = Funcoes.string_ConfigWeFatLineBuildWhere("Clientes");

      ServiceConnect mSC = new ServiceConnect(frmClientes.this, mctx, MainMod.WS_Service_ServerAddress);
      // The query runs on the server, where With (NoLock) is a SQL Server table hint; the returned
      // RetDiversos decides between selection and an error alert in onPostExecute.
      mRetVal = mSC.Get_Server_Data_DB3(mLocalDBName, "Clientes"
			, "Select NumRegisto, Codigo, Descricao, Contribuinte, Telefone, Fax, Telemovel, Email, Situacao " +
				"\r\nfrom Clientes With (NoLock) " +
				"\r\nWhere Clientes.NumRegisto >= 0 \r\n"
			+ mcampobase + mSqlAdic +
				"Order By Codigo");
      
      lvwTabela.e_setDbName(mLocalDBName);
      lvwTabela.e_setSQLStatement("Select * from Clientes");
      // The list is reloaded from the local file on this thread even when the download reported
      // failure, and it becomes visible only after e_notifyAdapter in onPostExecute.
      lvwTabela.e_LoadLvw_Sync();
  		
  		return mRetVal;
    } 
 
    @Override protected void onPostExecute(RetDiversos result)
    { super.onPostExecute(result);
      pgLoading.setVisibility(ProgressBar.GONE);
      lvwTabela.e_notifyAdapter();
      
    	// On success, the row whose Codigo equals mCodigoToSel is selected; for example, with rows
    	// "001", "002" and "003" and a code of "002", index 1 is selected, and an absent code
    	// falls back to 0.
    	if (result.boolResult) 
      { 
       
        int ind = 0;
        if (mCodigoToSel.trim().length() > 0)
        { for (int i=0; i< lvwTabela.e_getRecordCount(); i++)
          { String mCod = lvwTabela.e_getStringColumnValue(i, "Codigo");
            if (mCod.equals(mCodigoToSel)) { ind = i; break; } 
          }
        }
       
        // Skips selection on an empty list, where index 0 would not exist.
        if (lvwTabela.e_getRecordCount() > 0) { lvwTabela.e_setSelectedItemIndex(ind); } 
      }
			else 
      { String mErro = result.strResult;
				// replace removes every "exp_" in the text, not only the leading one.
				if (mErro.startsWith("exp_")) { mErro = mErro.replace("exp_", ""); }
				new EAlert(mctx).e_ShowInfoAlert("Atenção", mErro, "OK", null);
      }    	
    }
  }
  
  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) 
  { pgLoading.setVisibility(ProgressBar.GONE);
  	String mcodigo = "";
  	// For other request codes or a cancelled result, mcodigo stays empty and no reload happens.
  	if (requestCode == MainMod.FRMCLIENTESINS && resultCode == RESULT_OK)
	  { mcodigo = data.getStringExtra("codigo");
	  }
  	if (mcodigo.length() > 0) { new LoadClientes("",mcodigo).execute(); }
  }
}
