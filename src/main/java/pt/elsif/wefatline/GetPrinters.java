/*
 * Loads the server's printer list into a ListViewManager and selects the default printer. The
 * constructor sets up two columns and makes the list and checkbox visible. onPreExecute shows a
 * progress dialog, and doInBackground calls the web service. onPostExecute adds one row per
 * printer, refreshes the list once, then selects the first row flagged as default.
 */
package pt.elsif.wefatline;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public class GetPrinters extends EAsyncTask<Void, Void, RetDiversos>
{
	private Context m_ctx;
	private ListViewManager lvwPrinters;
	private EProgressDialog m_pgDialog;

	/**
	 * The constructor works on views, so it has to run on the UI thread. The dialog passed in is
	 * replaced in onPreExecute.
	 */
	public GetPrinters(EProgressDialog pgDialog, Context ctx, ListViewManager lvw, ECheckBox chkCod)
	{
		m_ctx = ctx;
		lvwPrinters = lvw;
		m_pgDialog = pgDialog;
		// Init ListView
		lvwPrinters.setVisibility(View.VISIBLE);
		lvwPrinters.e_addColumn(new ListViewColumn("PrinterName", "Impressora", 100, 0, 0, "", 0, false, true));
		lvwPrinters.e_addColumn(new ListViewColumn("DefaultPrt", "DefaultPrt", 0, 1, 4, "", 0, true, false));
		lvwPrinters.e_ShowHideCab(false);
		lvwPrinters.e_setRowHeight(50);
		// Opcoes anteriores
		chkCod.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		m_pgDialog = EProgressDialog.e_CreateProgressDialog(m_ctx, false, "Recolhendo informação", "Aguarde por favor...");
	}

	@Override
	protected RetDiversos doInBackground(Void... params)
	{
		RetDiversos getPrt = new RetDiversos();
		// m_ctx is cast to Activity, so the task needs an Activity context.
		ServiceConnect connWeFatLine = new ServiceConnect((Activity)m_ctx, m_ctx, MainMod.WS_Service_ServerAddress);
		getPrt = connWeFatLine.WeFatLine_GetPrinters();
		return getPrt;
	}

	@Override
	protected void onPostExecute(RetDiversos result)
	{
		super.onPostExecute(result);
		if(m_pgDialog != null) m_pgDialog.e_dismiss();
		for(RetServerPrinters sPrt : result.retServerPrinters)
		{
			// Rows are added with refresh deferred (false). The adapter is notified once, below.
			int lvr = lvwPrinters.e_addItem(false);
			lvwPrinters.e_setColumnValue(lvr, "PrinterName", sPrt.printerName, false);
			lvwPrinters.e_setColumnValue(lvr, "DefaultPrt", sPrt.isDefault, false);
		}
		lvwPrinters.e_notifyAdapter();
		// Scans the rows in order and stops at the first DefaultPrt of 1. If several printers are
		// flagged, the earliest wins. If none is flagged, no selection is made.
		for(int i=0;i<lvwPrinters.e_getRecordCount();i++)
		{
			if(lvwPrinters.e_getIntColumnValue(i, "DefaultPrt") == 1)
			{
				lvwPrinters.e_setSelectedItemIndex(i);
				break;
			}
		}
	}
}
