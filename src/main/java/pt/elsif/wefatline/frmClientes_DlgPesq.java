/*
 * Search dialog that turns the typed filters and three checkboxes into an SQL fragment of " and
 * ..." conditions for the customer query. The fragment is built only when Pesquisar is pressed,
 * and it goes to the registered onPesqListener. Confirming dismisses the dialog and then calls
 * onPesq(true, fragment), while cancelling calls onPesq(false, "") and then dismisses. Because the
 * dialog is not cancelable, the two buttons are the only way out, so a registered listener is
 * called whichever button closes the dialog.
 */
package pt.elsif.wefatline;

import android.content.Context;
import android.view.View;

public class frmClientes_DlgPesq extends EDialog
{ private ETextBox txtDescricao, txtCodigo, txtDescricaoOutra, txtContribuinte, 
		 							 txtTelefone, txtTelemovel, txtFax, txtSite, txtEmail, txtMorada, txtLocal;
  private ECheckBox chkClientesDiversos, chkClientesIRS, chkClientesTemplate;
  private EBotao butPesquisar, butCancelar;
  
	/**
	 * May stay null; both buttons check it before calling, so the dialog also works without a
	 * listener.
	 */
	private onPesqListener mOnPesq = null;
  /**
   * Must be set before show; a second call replaces the first listener.
   */
  public void setOnPesqListenere(onPesqListener l) { mOnPesq = l; }
	
	public interface onPesqListener 
	{ void onPesq(boolean ok, String SqlAdic);
	}
  	
  public frmClientes_DlgPesq(Context pContext) 
  { super(pContext);
  	
  	e_set_Perc_height(0.9f);
  	e_set_Perc_width(0.9f);
  	
  	this.setContentView(R.layout.frmclientes_dlgpesq);
  	// Back presses and outside taps do not close the dialog, which guarantees the listener runs
  	// and the caller can clear its busy state.
  	this.setCancelable(false);
  	
  	txtDescricao = (ETextBox) findViewById(R.id.txtDescricao);
  	txtCodigo = (ETextBox) findViewById(R.id.txtCodigo);
  	txtDescricaoOutra = (ETextBox) findViewById(R.id.txtDescricaoOutra);
  	txtContribuinte = (ETextBox) findViewById(R.id.txtContribuinte);
  	txtTelefone = (ETextBox) findViewById(R.id.txtTelefone);
  	txtTelemovel = (ETextBox) findViewById(R.id.txtTelemovel);
  	txtFax = (ETextBox) findViewById(R.id.txtFax);
  	txtSite = (ETextBox) findViewById(R.id.txtSite);
  	txtEmail = (ETextBox) findViewById(R.id.txtEmail);
  	txtMorada = (ETextBox) findViewById(R.id.txtMorada);
  	txtLocal = (ETextBox) findViewById(R.id.txtLocal);
  	
  	chkClientesDiversos = (ECheckBox) findViewById(R.id.chkClientesDiversos);
  	chkClientesIRS = (ECheckBox) findViewById(R.id.chkClientesIRS);
  	chkClientesTemplate = (ECheckBox) findViewById(R.id.chkClientesTemplate);
  	
  	// pesquisa
  	butPesquisar = (EBotao) findViewById(R.id.butPesquisar);
  	butPesquisar.setOnClickListener(new View.OnClickListener() 
  	{ @Override public void onClick(View v)
  		{ StringBuilder mWhere = new StringBuilder();
  			
  		  // apostrophes are doubled so the typed text stays inside the SQL literal
  		  String mDescricao = txtDescricao.getText().toString().trim().replace("'", "''");
  		  // For example, O'Neil becomes O''Neil; the value is trimmed first, so an input of only
  		  // spaces counts as empty.
  		  String mCodigo = txtCodigo.getText().toString().trim().replace("'", "''");
  		  String mDescricaoOutra = txtDescricaoOutra.getText().toString().trim().replace("'", "''");
  		  String mContribuinte = txtContribuinte.getText().toString().trim().replace("'", "''");
  		  String mTelefone = txtTelefone.getText().toString().trim().replace("'", "''");
  		  String mTelemovel = txtTelemovel.getText().toString().trim().replace("'", "''");
  		  String mFax = txtFax.getText().toString().trim().replace("'", "''");
  		  String mSite = txtSite.getText().toString().trim().replace("'", "''");
  		  String mEmail = txtEmail.getText().toString().trim().replace("'", "''");
  		  String mMorada = txtMorada.getText().toString().trim().replace("'", "''");
  		  String mLocal = txtLocal.getText().toString().trim().replace("'", "''");  		  
  		  
  		  boolean mDiversos = chkClientesDiversos.isChecked();
  		  boolean mIRS = chkClientesIRS.isChecked();
  		  boolean mTemplate = chkClientesTemplate.isChecked();
  		  
  		  // Each filled field adds a LIKE '%text%' condition, and all are joined by "and", so a
  		  // row must match every filled field. For example, Descricao "ana" with Codigo "12" gives
  		  // " and Clientes.Descricao like '%ana%' and Clientes.Codigo like '%12%'". A "%" or "_"
  		  // typed by the user acts as a LIKE wildcard.
  		  if (mDescricao.length() > 0) { mWhere.append(" and Clientes.Descricao like '%" + mDescricao + "%'"); }
  		  if (mCodigo.length() > 0) { mWhere.append(" and Clientes.Codigo like '%" + mCodigo + "%'"); }
  		  if (mDescricaoOutra.length() > 0) { mWhere.append(" and Clientes.DescricaoOutra like '%" + mDescricaoOutra + "%'"); }
  		  if (mContribuinte.length() > 0) { mWhere.append(" and Clientes.Contribuinte like '%" + mContribuinte + "%'"); }
  		  if (mTelefone.length() > 0) { mWhere.append(" and Clientes.Telefone like '%" + mTelefone + "%'"); }
  		  if (mTelemovel.length() > 0) { mWhere.append(" and Clientes.Telemovel like '%" + mTelemovel + "%'"); }
  		  if (mFax.length() > 0) { mWhere.append(" and Clientes.Fax like '%" + mFax + "%'"); }
  		  if (mSite.length() > 0) { mWhere.append(" and Clientes.Site like '%" + mSite + "%'"); }
  		  if (mEmail.length() > 0) { mWhere.append(" and Clientes.Email like '%" + mEmail + "%'"); }
  		  if (mMorada.length() > 0) { mWhere.append(" and Clientes.Morada like '%" + mMorada + "%'"); }
  		  if (mLocal.length() > 0) { mWhere.append(" and Clientes.Local like '%" + mLocal + "%'"); }
  		  
  		  // Diversos is compared with the string '1', while the other two flags use the number 1;
  		  // an unchecked box adds no condition at all rather than requiring 0.
  		  if (mDiversos) { mWhere.append(" and Clientes.Diversos='1'"); }
  		  if (mIRS) { mWhere.append(" and Clientes.ClienteIRS = 1"); }
  		  if (mTemplate) { mWhere.append(" and Clientes.Template = 1"); }
  		    		  
  		  // The dialog closes before the callback runs, so the caller's work starts with the
  		  // dialog already gone.
  		  frmClientes_DlgPesq.this.dismiss();
    		// The text is empty when nothing is filled, which makes the caller's query return all
    		// customers.
    		if (mOnPesq != null) { mOnPesq.onPesq(true, mWhere.toString()); }
  		}
  	});
  	
  	// cancelar
  	butCancelar = (EBotao) findViewById(R.id.butCancelar);
  	butCancelar.setOnClickListener(new View.OnClickListener() 
  	{ @Override public void onClick(View v)
  		{ if (mOnPesq != null) { mOnPesq.onPesq(false, ""); }
  		  frmClientes_DlgPesq.this.dismiss();
    	}
    });
  }
}
