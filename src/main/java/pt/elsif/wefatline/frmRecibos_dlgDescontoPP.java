/*
 * Lets the user pick how a prompt-payment discount is applied, and passes a checkbox state along
 * with the choice. The two choice buttons call the listener with index 1 (butNaoVenc) or 2
 * (butTodos). Cancel only closes the dialog. The checkbox starts from chkCalculaSemIva in the
 * first Documentos row of Recibos_Docs.db3: the value 1 ticks it, and any other value or a missing
 * row leaves it as the layout set it.
 */
package pt.elsif.wefatline;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.view.View;

public class frmRecibos_dlgDescontoPP extends EDialog {
	
	EProgressDialog m_pgDialog;
	
	ECheckBox m_chkDescPP_Iliq;
	
	private Context mctx;
	
	public interface onSelectListener {
	       void onSelect(int index, boolean chkString);
	}

	private onSelectListener mListener;

	public void setOnSelectListener(onSelectListener l) {
	    mListener = l;
	}
	
	
	public frmRecibos_dlgDescontoPP(Context context) {
		super(context);

		mctx = context;
		
		this.setCancelable(false); 
		e_set_Perc_height(0.28f);
		e_set_Perc_width(0.9f);
				
	    setContentView(R.layout.frmrecibos_descontopp);
	    
		m_chkDescPP_Iliq = (ECheckBox) findViewById(R.id.frmRecibos_descontopp_chkIncidencia_ValIliq);
		    
	    EBotao but = (EBotao) findViewById(R.id.frmRecibos_descontopp_butNaoVenc);
	    but.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
										
				// The checkbox state is read at the moment of the click, so any change the user
				// made after opening is what gets reported.
				if (mListener != null)
					mListener.onSelect(1, m_chkDescPP_Iliq.isChecked());
				
				dismiss();
			}
		});
	    but = (EBotao) findViewById(R.id.frmRecibos_descontopp_butTodos);
	    but.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
										
				if (mListener != null)
					mListener.onSelect(2, m_chkDescPP_Iliq.isChecked());
				
				dismiss();
			}
		});
	    but = (EBotao) findViewById(R.id.frmRecibos_descontopp_butCancelar);
	    but.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	    
		
		// The value is read after the buttons are wired. An SQLException leaves the checkbox
		// unchanged, and the database is closed in finally in every case.
		DB_Transf db = new DB_Transf(mctx, "Recibos_Docs.db3");
	
		try {
			db.open();
							
			Cursor cursor = db.rawQuery_COLLATE("Select chkCalculaSemIva from Documentos Limit 1", null);
			if(cursor != null){
				if (cursor.moveToFirst()){
					int val_int =  cursor.getInt(0);
					m_chkDescPP_Iliq.setChecked(val_int == 1);
				}
				cursor.close();
			}
		} catch (SQLException e) {
		}
		finally{
			db.close();
		}		
	}

}
