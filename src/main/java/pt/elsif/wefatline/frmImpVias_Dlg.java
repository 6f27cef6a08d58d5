/*
 * Shows a modal print dialog for one document, given by type, number, date and client, and prints
 * it either as a server-generated PDF or on a Bluetooth receipt printer. When the dialog appears,
 * GetDadosDialog asks the server to fill a local database, then reads from it the document's paper
 * codes, whether the type accepts PDF by email, and the printer list, and fills the controls with
 * them. The Original and 2ª Via buttons swap the paper code between mImpDoc and mImpDoc2Via. The
 * print button runs PrintPDF, which calls a verification service and then the PDF service, and can
 * rerun itself with warnings ignored. The background tasks write the shared fields and m_pgDialog,
 * and the UI thread reads them afterwards.
 */
package pt.elsif.wefatline;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;

import java.util.ArrayList;

public class frmImpVias_Dlg extends EDialog 
{
	private boolean bigscr = false;
	/**
	 * Local database file name, passed both to the server call that fills it and to DB_Transf,
	 * which reads TempTabTipoMov and SelPrinters from it.
	 */
	private String mDbName = "printdialog.db3";
	private Context mctx;
	private onSelectListener mListener;
	/**
	 * Paper codes for the original and the second copy, loaded by GetDadosDialog; they stay "" if
	 * the type has no row.
	 */
	private String mImpDoc = "";
	private String mImpDoc2Via = "";
	/**
	 * Whether this document type accepts PDF by email; it decides when chkEnviarEmail may be
	 * enabled, both at load and when direct printing is unchecked.
	 */
	private boolean mRecebePorEmailPDF = false;
	/**
	 * Sent to the verification service; it is true only after the user picks Continuar on a
	 * warning.
	 */
	private boolean mIgnoraAvisos = false;
	public interface onSelectListener 
	{
		public abstract void onSelect();
	}
 
	/**
	 * mTipo and mNumero may hold two entries split by ';', the second being a summary document;
	 * GetDadosDialog uses only the first type.
	 */
	private String mTipo;
	private String mNumero;
	private String mAno = "";
	private String mData = "";
	private String mCliente;
	/**
	 * Chooses which copy button is pressed at load, and makes calcOriginal 0 instead of 1 for
	 * receipt printing.
	 */
	private boolean mFromSegundasVias = false;
	/**
	 * Captured before any toggle, so the unpressed button can be reset to the base look.
	 */
	private int mBaseFlags = 0;
	private Typeface mBaseTypeFace;

	private EBotao butOriginal;
	private EBotao but2Via;
	CTabPesqDocumentosNew cTabPesqDocumentos;
	CTabPesqCambiosNew cTabPesqCambios;
	ECheckBox chkEnviarEmail;
	ECheckBox chkDirectoImpressora;
	ListViewManager lvwPrinters;
	private EBotao butImprimirRecibo;
	
	EProgressDialog m_pgDialog;
	private String mModulo = "";

	VerticalScrollView vsv_IP_Main;
	
	
	
	public frmImpVias_Dlg(Context context, String pTipo, String pNumero, String pData, String pCliente, boolean pFromSegundasVias, String pModulo) 
	{
		super(context);
		
		mTipo = pTipo;
		mNumero = pNumero;
		// pData must have at least four characters, whose first four become the year; a shorter
		// string throws StringIndexOutOfBoundsException.
		mAno = pData.substring(0,4);
		mData = pData;
		mCliente = pCliente;
		mModulo = pModulo;
		mFromSegundasVias = pFromSegundasVias;
		
		// Back cannot close the dialog; only Fechar, a successful print or a finished receipt
		// print dismisses it.
		setCancelable(false);
		mctx = context;

		e_set_Perc_height(0.9f);
		e_set_Perc_width(0.9f);
		
		setContentView(R.layout.frmimpvias_dlg);

		vsv_IP_Main = (VerticalScrollView) findViewById(R.id.vsbMain);
		vsv_IP_Main._setScrollableListviews(true);

		EBotao b1 = (EBotao) findViewById(R.id.butFechar);
		b1.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View vv) 
			{
				dismiss();
			}
		});

		EBotao b2 = (EBotao) findViewById(R.id.butImprimir);
		b2.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View vv) 
			{
				// A paper code and an exchange must both be chosen before any server call is made.
				if (cTabPesqDocumentos._getConteudo().Codigo.trim().length() == 0)
				{
					EAlert eA = new EAlert(mctx);
					eA.e_ShowInfoAlert("Atenção", "Não pode imprimir sem selecionar um documento!", "Ok", null);
					return;
				}

				if (cTabPesqCambios._getConteudo().Codigo.trim().length() == 0)
				{
					EAlert eA = new EAlert(mctx);
					eA.e_ShowInfoAlert("Atenção", "Não pode imprimir sem selecionar um câmbio!", "Ok", null);
					return;
				}
				
				// Reset on each new click, so the verification warnings apply again to this
				// attempt.
				mIgnoraAvisos = false;
				PrintPDF tPrP = new PrintPDF();
				tPrP.execute();
			}
		});

		
		
		butOriginal = (EBotao) findViewById(R.id.butOriginal);
		but2Via = (EBotao) findViewById(R.id.but2Via);
		mBaseTypeFace = butOriginal.getTypeface();
		mBaseFlags = butOriginal.getPaintFlags();
		
		butOriginal.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View vv) 
			{
				// Marks the pressed button bold and underlined, and resets the other to the base
				// flags.
				butOriginal.setTypeface(mBaseTypeFace, Typeface.BOLD);
				but2Via.setTypeface(mBaseTypeFace, Typeface.NORMAL);
				butOriginal.setPaintFlags(mBaseFlags | Paint.UNDERLINE_TEXT_FLAG);
				but2Via.setPaintFlags(mBaseFlags);
				
				// Before GetDadosDialog finishes, mImpDoc is still "", so an early click selects
				// nothing.
				cTabPesqDocumentos._setConteudo(mImpDoc);
			}
		});

		but2Via.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View vv) 
			{
				but2Via.setTypeface(mBaseTypeFace, Typeface.BOLD);
				butOriginal.setTypeface(mBaseTypeFace, Typeface.NORMAL);
				but2Via.setPaintFlags(mBaseFlags | Paint.UNDERLINE_TEXT_FLAG);
				butOriginal.setPaintFlags(mBaseFlags);
				
				cTabPesqDocumentos._setConteudo(mImpDoc2Via);
			}
		});
		
		cTabPesqDocumentos = (CTabPesqDocumentosNew) findViewById(R.id.cTabPesqDocumentos);
		cTabPesqDocumentos._Init(mctx, false, false, false);
		
		cTabPesqCambios = (CTabPesqCambiosNew) findViewById(R.id.cTabPesqCambios);
		cTabPesqCambios._Init(mctx, false, false, false);
		
		chkEnviarEmail = (ECheckBox) findViewById(R.id.chkEnviarEmail);
		chkDirectoImpressora = (ECheckBox) findViewById(R.id.chkDirectoImpressora);
		
		chkEnviarEmail.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
		{
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) 
			{
				// Email and direct printing exclude each other. When the email box is disabled,
				// for example because the direct-printer listener disabled it and then unchecked
				// it, this branch only keeps direct printing enabled.
				if (chkEnviarEmail.isEnabled())
				{
					if (isChecked)
					{
						chkDirectoImpressora.setEnabled(false);
						chkDirectoImpressora.setChecked(false);
					}
					else
					{
						chkDirectoImpressora.setEnabled(true);
					}
				}
				else
				{
					chkDirectoImpressora.setEnabled(true);
				}
			}
		});

		chkDirectoImpressora.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
		{
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) 
			{
				if (isChecked)
				{
					chkEnviarEmail.setEnabled(false);
					chkEnviarEmail.setChecked(false);
				}
				else
				{
					// Unchecking direct printing re-enables email only when the document type
					// accepts PDF email.
					chkEnviarEmail.setEnabled(mRecebePorEmailPDF);
				}
			}
		});

		lvwPrinters = (ListViewManager) findViewById(R.id.lvwPrinters);
		
		lvwPrinters.e_addColumn(new ListViewColumn("PrinterName", "Impressora", 100, 0, 0, "", 0, false, true));
		// Hidden column with width 0, holding the flag that GetDadosDialog uses to preselect the
		// default printer.
		lvwPrinters.e_addColumn(new ListViewColumn("DefaultPrt", "DefaultPrt", 0, 1, 4, "", 0, true, false));
		
		lvwPrinters.e_ShowHideCab(false);
		lvwPrinters.e_setRowHeight(50);
		
		butImprimirRecibo = (EBotao) findViewById(R.id.butImprimirRecibo);
		
		// When PDF generation is turned off in the configuration, the receipt printer button is
		// hidden and has no listener.
		if (MainMod.config_PodeGerarPDF == 0)
		{
			butImprimirRecibo.setVisibility(View.GONE);
		}
		else
		{
			butImprimirRecibo.setText(MainMod.getPrinterNameAbrev());
			butImprimirRecibo.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View vv) 
				{
					// Receipt printing needs Bluetooth enabled. Otherwise a notice is shown
					// through TostaBluetooth and nothing is printed.
					if (Funcoes.CheckBluetoothEnabled(MainMod.Last_OpenedActivity))
					{
						// m_pgDialog is whatever the last task left there, or null if no task has
						// run yet.
						ImprimeDocs docs = new ImprimeDocs(mctx, m_pgDialog);
						
						docs.setOnImprimiuListener(new ImprimeDocs.onImprimiuListener() 
						{
							@Override
							public void onImprimiu(String documentFileName) 
							{
								if (m_pgDialog != null)
									m_pgDialog.e_dismiss();
								
								dismiss();
							}
						});
						
						// The module code picks the print method: "FC" for invoicing, "EC" for
						// orders, and anything else for receipts.
						if (mModulo.equals("FC"))
						{
							int calcOriginal = 1;
							if (mFromSegundasVias)
								calcOriginal = 0;
							
							// With mTipo "A;B" and mNumero "1;2", TipoDoc is A and Numero is 1,
							// while TipoResumo is B and NumeroResumo is 2, both using mAno.
							// mNumero must have as many entries as mTipo.
							String[] aTp = mTipo.split(";");
							String[] aNum = mNumero.split(";");
							
							String TipoDoc = aTp[0];
							String Numero = aNum[0];
							String AnoDoc = mAno;
							String AnoResumoDoc = "";
							String TipoResumo = "";
							String NumeroResumo = "";
							
							if (aTp.length > 1)
							{
								TipoResumo = aTp[1];
								AnoResumoDoc = mAno;
								NumeroResumo = aNum[1];
							}
							
							docs.ImprimeFaturacao(TipoDoc, Numero, AnoDoc, calcOriginal, TipoResumo, NumeroResumo, AnoResumoDoc, mCliente);
						}
						else if (mModulo.equals("EC"))
						{
							int calcOriginal = 1;
							if (mFromSegundasVias)
								calcOriginal = 0;
							
							docs.ImprimeEncomenda(mTipo, mNumero, mAno, calcOriginal);
						}
						else
						{
							int calcOriginal = 1;
							if (mFromSegundasVias)
								calcOriginal = 0;
							
							docs.ImprimeRecibo(mTipo, mNumero, mAno, calcOriginal, mCliente);
						}
					}
					else
					{
						Funcoes.TostaBluetooth(mctx, m_pgDialog);
					}
				}
			});
		}

		// Loading starts only when the dialog is shown, so every control found in the constructor
		// exists by the time the data is filled in.
		setOnShowListener(new DialogInterface.OnShowListener() 
		{
			@Override
			public void onShow(DialogInterface dialog)
			{
				try 
	            {
					GetDadosDialog gDD = new GetDadosDialog();
					gDD.execute();
	            }
	            catch (Exception ex)
	            {
	            	ex.printStackTrace();
	            }
			}
		});
	}

	public void SetOnSelectListener(onSelectListener eventListener) 
	{
		mListener = eventListener;
	}
	
	/**
	 * Runs the print: it reads the chosen options on the UI thread, calls the server in the
	 * background, then either finishes or shows the server's message.
	 */
	private class PrintPDF extends EAsyncTask<Void, Void, Boolean>
	{
		private String mPrintPapel = "";
		private String mPrintCambio = "";
		private String mPrintPrinter = "";
		private String retFileName = "";
		private boolean mDirectToPrinter = false;
		private boolean mSendMail = false;
		private String mLastErrorMsg = "";
		
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			
			m_pgDialog = EProgressDialog.e_CreateProgressDialog(mctx, false, "Recolhendo informação", "Aguarde por favor...");
            
			// The controls are read here on the UI thread, because doInBackground runs off it and
			// uses only these copies.
			mPrintPapel = cTabPesqDocumentos._getConteudo().Codigo;
			mPrintCambio = cTabPesqCambios._getConteudo().Codigo;
			mPrintPrinter = lvwPrinters.e_getStringColumnValue("PrinterName");
			mDirectToPrinter = chkDirectoImpressora.isChecked();
			mSendMail = chkEnviarEmail.isChecked();
		}
		
		@Override
		protected Boolean doInBackground(Void... params) 
		{
			boolean blnRet = false;
			
			RetDiversos rDI = new RetDiversos();
			ServiceConnect connect = new ServiceConnect((Activity) mctx, mctx, MainMod.WS_Service_ServerAddress);

			// When the verification returns boolResult true, its text is kept. A prefix of "exi"
			// stops the run before printing so the user can confirm. Any other text does not
			// block, and is shown only if the print itself fails and replaces it.
			rDI = connect.WeFatLine_VerificacoesImpressao(mTipo, mNumero, mData, mPrintPapel, mIgnoraAvisos);
			if (rDI.boolResult)
			{
				mLastErrorMsg = rDI.strResult;
				if (rDI.strResult.startsWith("exi"))
					return false;
			}
			
			rDI = connect.WeFatLine_PrintPDFDoc(MainMod.config_Utilizador, mTipo, mNumero, mData, mCliente, mPrintPapel, mPrintPrinter, mPrintCambio, mDirectToPrinter, mSendMail);
			retFileName = rDI.retFileName;
			// On failure the server's strResult becomes the message shown in onPostExecute.
			if (rDI.boolResult)
				blnRet = true;
			else
				mLastErrorMsg = rDI.strResult;
			
			return blnRet;
		}
		
		@Override
		protected void onPostExecute(Boolean result) 
		{
			super.onPostExecute(result);
			
			if (m_pgDialog != null)
				m_pgDialog.e_dismiss();
			
            if (result)
            {
	            // The PDF is passed to another app only when it was neither sent straight to a
	            // printer nor emailed. A failure there is logged, and the dialog still closes.
	            if (!mDirectToPrinter && !mSendMail)
	            {
	            	try
	            	{
	            		Funcoes.void_SendPDF2App(MainMod.Last_OpenedActivity, retFileName);
	            	}
	            	catch (Exception ex)
	            	{
	            		Log.e("PrintPDF", ex.getMessage(), ex);
	            	}
	            }
	            
                dismiss();
            }
            else 
            {
            	EAlert eA = new EAlert(mctx);
            	// For an "exi" warning the first four characters are dropped. Continuar (button 1)
            	// starts a new PrintPDF with mIgnoraAvisos true, and Voltar leaves the dialog
            	// open.
            	if (mLastErrorMsg.startsWith("exi"))
            	{
            		eA.setOnClicouListener(new EAlert.onClicouListener() 
    				{
    					@Override
    					public void Clicou(Context pContext, int button, String data, String param, String param2, Object objectParam) 
    					{
    						if (button == 1)
    						{
    		                	mIgnoraAvisos = true;
    		                	PrintPDF tPrP = new PrintPDF();
    		                	tPrP.execute();
    		                }
    					}
    				});
            		eA.e_ShowMultiButtonAlert("Atenção", mLastErrorMsg.substring(4), null, "Continuar", "Voltar");
            	}
            	else if (mLastErrorMsg.length() > 4)
            	{
            		eA.e_ShowInfoAlert("Atenção", mLastErrorMsg.substring(4), "Ok", null);
            	}
            	else if (mLastErrorMsg.trim().length() > 0)
            	{
            		eA.e_ShowInfoAlert("Atenção", mLastErrorMsg, "Ok", null);
            	}
            }
		}
	}

	
	/**
	 * Loads the print settings for the first document type and fills the dialog's controls with
	 * them.
	 */
	private class GetDadosDialog extends EAsyncTask<Void, Void, Boolean>
	{
		// Printer name and DefaultPrt of each row, read in the background and listed in onPostExecute.
		private final ArrayList<Object[]> mPrinters = new ArrayList<Object[]>();
		
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			
			m_pgDialog = EProgressDialog.e_CreateProgressDialog(mctx, false, "Recolhendo informação", "Aguarde por favor...");
            
		}
		
		@Override
		protected Boolean doInBackground(Void... params) 
		{
			boolean blnRet = false;
            // Vou buscar os dados do diálogo de impressão ao servidor
        	ServiceConnect connect = new ServiceConnect((Activity) mctx, mctx, MainMod.WS_Service_ServerAddress);
        	
        	String[] aTp = mTipo.split(";");

        	RetDiversos rDI = new RetDiversos();
        	// Only the first ';' entry of mTipo is used. The local database is read only if the
        	// server call succeeds.
        	rDI = connect.WeFatLine_GetDadosPrintDialog(mDbName, aTp[0], mCliente);
        	if (rDI.boolResult)
        	{
        		DB_Transf db = new DB_Transf(mctx, mDbName);
  	            
  	            try 
  	            {
  	                db.open();
  	                
  	                Cursor c1 = db.rawQuery_COLLATE("Select Codigo, ImpDoc, Vias, RecebePorEmailPDF, ImpDoc2Via from TempTabTipoMov Where Codigo=?", new String[]{aTp[0]});
  	                // Only the first matching row is read; with no row, both paper codes stay ""
  	                // and email stays off.
  	                if (c1.moveToNext())
  	                {
  	                	mImpDoc = c1.getString(c1.getColumnIndex("ImpDoc"));
  	                	mImpDoc2Via = c1.getString(c1.getColumnIndex("ImpDoc2Via"));
  	                	mRecebePorEmailPDF = (c1.getInt(c1.getColumnIndex("RecebePorEmailPDF")) == 1);
  	                }
  	                c1.close();
  	                
  	                // Rows are kept in name order, so the printer list shows in that order.
  	                c1 = db.rawQuery_COLLATE("Select NumRegisto, PrinterName, DefaultPrt from SelPrinters Order By PrinterName", null);
  	                while (c1.moveToNext())
  	                {
  	                	mPrinters.add(new Object[]{c1.getString(c1.getColumnIndex("PrinterName")), c1.getInt(c1.getColumnIndex("DefaultPrt"))});
  	                }
  	                c1.close();
  	                
  	                
  	                blnRet = true;
  	            }
  	            catch (Exception ex)
  	            {
  	            	Log.e("GetDadosDialog", ex.getMessage(), ex);
  	            } 
  	            finally
  	            {
  	            	// The database is closed even after a query failure, and an error on closing
  	            	// is ignored.
  	            	try { db.Database().close(); } catch (Exception ex2) { }
  	            }
        	}
            
            return blnRet;
		}
		
		@Override
		protected void onPostExecute(Boolean result) 
		{
			super.onPostExecute(result);
			
			if (m_pgDialog != null)
				m_pgDialog.e_dismiss();

			// Runs whatever the result was; after a failed load, the pressed button selects an
			// empty paper code.
			if (mFromSegundasVias)
				but2Via.performClick();
			else
				butOriginal.performClick();
			
			// The default exchange from the general configuration is preselected.
			cTabPesqCambios._setConteudo(MainMod.config_ParamGeral.CambioDef);
			
			// Email is enabled and ticked by default whenever the type accepts it, and both are
			// false otherwise.
			chkEnviarEmail.setEnabled(mRecebePorEmailPDF);
			chkEnviarEmail.setChecked(mRecebePorEmailPDF);
			
			// Rows are added on the UI thread, with refresh deferred until e_notifyAdapter.
			for (Object[] prt : mPrinters)
			{
				int nRec = lvwPrinters.e_addItem(false);
				lvwPrinters.e_setColumnValue(nRec, "PrinterName", prt[0], false);
				lvwPrinters.e_setColumnValue(nRec, "DefaultPrt", prt[1], false);
			}
			lvwPrinters.e_notifyAdapter();
			// Selects the first printer whose DefaultPrt is 1; if none has it, no printer is
			// selected.
			for (int i=0;i<lvwPrinters.e_getRecordCount();i++)
			{
				if (lvwPrinters.e_getIntColumnValue(i, "DefaultPrt") == 1)
				{
					lvwPrinters.e_setSelectedItemIndex(i);
					break;
				}
			}
		}
	}
	
}
