/*
 * Asks the user to confirm before going on, unless an earlier answer stored IntValue 1 under key
 * m_ID in the Settings table of the config database. The dialog's checkbox stores that key when
 * the user presses "Continuar". The listener receives 1 for a skipped dialog or for Continuar, and
 * -1 for Cancelar.
 */
package pt.elsif.wefatline;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.CheckBox;

public class PreviewLaunch
{
	private Context m_ctx;
	private String m_ID;
	private AlertDialog.Builder alert;
	
	public interface onSelectedListener
	{
		public void onSelected(int result);
	}
	public void setOnSelectedListener(onSelectedListener oListener) { onSelected = oListener; }
	private onSelectedListener onSelected = null;
	private PreviewLaunch thisInstance = this;
	
	public PreviewLaunch( Context ctx, String ID )
	{
		m_ctx = ctx;
		m_ID = ID;
	}

	
	/**
	 * With IntValue 1 for the key, the listener gets 1 at once and no dialog appears. With no row
	 * or any other value, the dialog is shown.
	 */
	public void ShowAlert(String titulo, String msg)
	{
		DB_Config dbConfig = new DB_Config(m_ctx, MainMod.DB_ConfigName);
		dbConfig.open();
		Cursor cursor = dbConfig.rawQuery_COLLATE( "Select * from Settings Where Chave=?", new String[] { m_ID } );
		int nProcede = 0;
		if( cursor != null )
		{
			if( cursor.moveToFirst() )
				nProcede = cursor.getInt(cursor.getColumnIndex("IntValue"));
		}
		
		cursor.close();
		dbConfig.close();
		
		if( nProcede == 1 )
		{
			if(thisInstance.onSelected != null)
				thisInstance.onSelected.onSelected(1);
		}
		else
		{			

		alert = new AlertDialog.Builder(m_ctx);
		alert.setMessage(msg);
		alert.setTitle(titulo);
		
		final CheckBox cb = new CheckBox(m_ctx);
		cb.setText("Não voltar a mostrar esta mensagem !");
		alert.setView(cb);
		
		alert.setPositiveButton("Continuar", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				alert = null;
				
				if(cb.isChecked())
				{
					DB_Config dbConfig = new DB_Config(m_ctx, MainMod.DB_ConfigName);
					dbConfig.open();
					
					Cursor cursor = dbConfig.rawQuery_COLLATE( "Select IntValue from Settings Where Chave=?", new String[] { m_ID } );
					
					// A row is inserted only when none exists for the key. An existing row with a
					// value other than 1 is left as it is, so the dialog keeps appearing.
					if( cursor != null && cursor.getCount() == 0 )
					{
						ContentValues args = new ContentValues();
						args.put("IntValue", 1);
						args.put("Chave", m_ID);
						
						dbConfig.Insert("Settings", args );
					}
					cursor.close();
					dbConfig.close();
				}
				
				// Continuar always reports 1, whether or not the box was ticked.
				if(thisInstance.onSelected != null)
					thisInstance.onSelected.onSelected(1);
			}
		});
		
		alert.setNegativeButton("Cancelar", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				alert = null;
				
				cb.isChecked();
				
				if(thisInstance.onSelected != null)
					thisInstance.onSelected.onSelected(-1);
			}
		});
		
		AlertDialog dialog = alert.create();
		dialog.show();
		
		}
	}
}
