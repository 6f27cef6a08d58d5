/*
 * Checks whether a product's prices differ from the active entry for its lot and, if so or without
 * asking, copies that entry's prices into the product, then looks up the lot's own sale price.
 * Three async tasks run in a fixed chain: Processa_PrecosLotes reads the active row,
 * ActPrecoProLote writes its prices to the Produtos table and to mProduto, and Preco_Lote_cur
 * finds the price for the warehouse, or failing that the one with empty warehouse. The steps share
 * state through the outer fields, which each background step fills for the next. Each task opens
 * and closes its own database connection. A database error hides the progress UI and shows an
 * alert instead of calling the listener.
 */
package pt.elsif.wefatline;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.view.View;
import android.widget.ProgressBar;

public class PrecosLotes
{
	public void setOnPrecosLotesCompletedListener(onPrecosLotesCompletedListener listener) { mCompletedListener = listener; }
	public interface onPrecosLotesCompletedListener
	{
		/**
		 * Result is true only when the final lookup found a price. Act is mActPrecoLote, which is
		 * 0 until the update step has run. fpreco is that price, or 0 when the chain stops early
		 * or nothing is found.
		 */
		public void onPrecosLotesCompleted(boolean Result, TBL_Produtos Produto, int Act, double fpreco);
	}
	private onPrecosLotesCompletedListener mCompletedListener;

	private Context mctx;
	private String mVerProdutoDBName;
	private TBL_Produtos mProduto;
	private String mLote;
	private String mArmazem;
	
	private ProgressBar mPgLoading;
	private EProgressDialog mPgDialog;
	
	private String mPromocaoPrecoValor;
	
	public PrecosLotes( Context octx, String oVerProdutoDBName, ProgressBar opgLoading, EProgressDialog opgDialog, TBL_Produtos oProduto, String oLote, String oArmazem, String oPromocaoPrecoValor )
	{
		mctx = octx;
		mVerProdutoDBName = oVerProdutoDBName;
		mProduto = oProduto;
		mLote = oLote;
		mPgLoading = opgLoading;
		mPgDialog = opgDialog;
		mPromocaoPrecoValor = oPromocaoPrecoValor;
		mArmazem = oArmazem;
	}
	
	/**
	 * Returns at once; the outcome arrives later on the listener, or as an error alert.
	 */
	public void ProcessaPrecosLotes ()
	{
		Processa_PrecosLotes curClass = new Processa_PrecosLotes();
		curClass.execute();
	}
	
	/**
	 * Written by Processa_PrecosLotes in the background and read by the later steps. mAct means at
	 * least one Dif flag on the active row is 1, and mActRow means an active row exists at all.
	 */
	private boolean mAct;
	private boolean mActRow;
	private int mActPrecoLote;
	/**
	 * Prices copied from the Act_ columns of the active row and written into the product by
	 * ActPrecoProLote.
	 */
	private double act_p1, act_p2, act_p3, act_p4, act_p5, act_p6, act_p7, act_pa, act_pap, act_papm;
	
	private class Processa_PrecosLotes extends EAsyncTask<Void, Void, RetDiversos>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		protected RetDiversos doInBackground( Void... params )
		{
			RetDiversos curRes = new RetDiversos();
			curRes.boolResult = true;

			// Cleared on every run so that values from an earlier run on the same instance cannot
			// reach the update step.
			mAct = false;
			mActRow = false;

			act_p1 = 0; act_p2 = 0; act_p3 = 0; act_p4 = 0; act_p5 = 0; act_p6=0; act_p7=0; act_pa = 0; act_pap = 0; act_papm =0;
			
			DB_Transf curDbSys = null;
			try
			{
				curDbSys = new DB_Transf( mctx, mVerProdutoDBName );
				curDbSys.open();
				
				// Only the first matching active row is read, even if several exist for this
				// product and lot.
				Cursor cursor = curDbSys.rawQuery_COLLATE("Select * from TabProdutoLotePreco Where Produto=? and Lote=? and Act_Activa=1 ", new String[] { mProduto.Codigo, mLote });
				if( cursor != null )
				{
					if( cursor.moveToFirst() )
					{
						mActRow = true;
						// Any one of the ten flags set to 1 is enough. For example, PrecoVenda3Dif
						// = 1 with all the others 0 still sets mAct.
						if( cursor.getInt( cursor.getColumnIndex( "PrecoVenda1Dif" ) ) == 1 )
							mAct = true;
						if( cursor.getInt( cursor.getColumnIndex( "PrecoVenda2Dif" ) ) == 1 )
							mAct = true;
						if( cursor.getInt( cursor.getColumnIndex( "PrecoVenda3Dif" ) ) == 1 )
							mAct = true;
						if( cursor.getInt( cursor.getColumnIndex( "PrecoVenda4Dif" ) ) == 1 )
							mAct = true;
						if( cursor.getInt( cursor.getColumnIndex( "PrecoVenda5Dif" ) ) == 1 )
							mAct = true;
						if( cursor.getInt( cursor.getColumnIndex( "PrecoVenda6Dif" ) ) == 1 )
							mAct = true;
						if( cursor.getInt( cursor.getColumnIndex( "PrecoVenda7Dif" ) ) == 1 )
							mAct = true;
						if( cursor.getInt( cursor.getColumnIndex( "PrecoVendaArmDif" ) ) == 1 )
							mAct = true;
						if( cursor.getInt( cursor.getColumnIndex( "PrecoVendaArmPVPDif" ) ) == 1 )
							mAct = true;
						if( cursor.getInt( cursor.getColumnIndex( "PrecoVendaArmPVPMaxDif" ) ) == 1 )
							mAct = true;
						
						// Read whether or not a flag is set, because the path without a question
						// still copies these prices.
						act_p1 = cursor.getDouble( cursor.getColumnIndex( "Act_PVP1" ) );
						act_p2 = cursor.getDouble( cursor.getColumnIndex( "Act_PVP2" ) );
						act_p3 = cursor.getDouble( cursor.getColumnIndex( "Act_PVP3" ) );
						act_p4 = cursor.getDouble( cursor.getColumnIndex( "Act_PVP4" ) );
						act_p5 = cursor.getDouble( cursor.getColumnIndex( "Act_PVP5" ) );
						act_p6 = cursor.getDouble( cursor.getColumnIndex( "Act_PVP6" ) );
						act_p7 = cursor.getDouble( cursor.getColumnIndex( "Act_PVP7" ) );
						act_pa = cursor.getDouble( cursor.getColumnIndex( "Act_PrecoVendaArm" ) );
						act_pap = cursor.getDouble( cursor.getColumnIndex( "Act_PrecoVendaArmPVP" ) );
						act_papm = cursor.getDouble( cursor.getColumnIndex( "Act_PrecoVendaArmPVPMax" ) );
					}
					cursor.close();
				}

				
			}
			catch( SQLException ex )
			{
				// Fields set before the failure are ignored, since onPostExecute only shows this
				// message.
				curRes.boolResult = false;
				curRes.retMsg = ex.getMessage();
			}
			finally
			{
				// Runs after both success and failure, and closes the connection only if it is
				// still open.
				if( curDbSys != null )
				{
					if( curDbSys.Database() != null && curDbSys.Database().isOpen() )
						curDbSys.Database().close();
					curDbSys = null;
				}
			}
			return curRes;
		}

		@Override
		protected void onPostExecute( RetDiversos result )
		{
			super.onPostExecute(result);
			if( result.boolResult )
			{
				if( mAct == true )
				{
					// The progress UI is hidden before the question, and the later steps do not
					// show it again.
					hideProgress();
					
					EAlert curAlert = new EAlert(mctx);
					curAlert.setOnClicouListener( new EAlert.onClicouListener() 
					{
						public void Clicou( Context ctx, int linha, String valor, String valor1, String valor2, Object Ref )
						{
							// Button 1 is the first button, "Sim". Any other answer ends the chain
							// with Result false and price 0, with no update and no lookup.
							if( linha == 1 ) // Sim
							{
								new ActPrecoProLote().execute();
							}
							else
							{
								if( mCompletedListener != null )
									mCompletedListener.onPrecosLotesCompleted(false, mProduto, mActPrecoLote, 0);
							}
							
						}
					} );
					curAlert.e_ShowMultiButtonAlert("Comparação entre Preços da Ficha e Preços por Lotes", "Foi detetada uma diferença entre os preços da Ficha do Produto e a Tabela de Preços por Lotes\nAtualizar preços na Ficha de Produto com base na Tabela de Preços por Lotes?", null, "Sim", "Não");
				}
				else
				{
					// mPromocaoPrecoValor must not be null here. With P or T the chain ends with
					// Result false and price 0, and no lookup runs. Any other value updates the
					// product when an active row was found, and looks up the price without asking.
					if( mPromocaoPrecoValor.equals("P") || mPromocaoPrecoValor.equals("T") )
					{
						if( mCompletedListener != null )	mCompletedListener.onPrecosLotesCompleted(false, mProduto, mActPrecoLote, 0);
					}
					else
						new ActPrecoProLote().execute();
				}
			}
			else
			{
				hideProgress();
				// The listener is not called on this path.
				new EAlert(mctx).e_ShowInfoAlert("Atenção", result.retMsg, "Ok", null);			}
		}
	}
	
	/**
	 * Second step: copies the stored Act_ prices into the product, both in the database and in the
	 * object, then starts the lookup.
	 */
	private class ActPrecoProLote extends EAsyncTask<Void, Void, RetDiversos>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		protected RetDiversos doInBackground( Void... params )
		{
			RetDiversos curRes = new RetDiversos();
			curRes.boolResult = true;

			// Reported to the listener as Act, also when no active row was found and nothing is
			// copied.
			mActPrecoLote = 1;

			// Without an active row the act_ prices are only the cleared zeros; the product keeps its own.
			if( !mActRow )
				return curRes;
			
			DB_Transf curDb = new DB_Transf( mctx, mVerProdutoDBName );
			try
			{
				curDb.open();
				ContentValues args;
				args = new ContentValues();
				args.put( "PrecoVenda1", act_p1 );
				args.put( "PrecoVenda2", act_p2 );
				args.put( "PrecoVenda3", act_p3 );
				args.put( "PrecoVenda4", act_p4 );
				args.put( "PrecoVenda5", act_p5 );
				args.put( "PrecoVenda6", act_p6 );
				args.put( "PrecoVenda7", act_p7 );
				args.put( "PrecoVendaArm", act_pa );
				args.put( "PrecoVendaArmPVP", act_pap );
				args.put( "PrecoVendaArmPVPMax", act_papm );
				
				// If no Produtos row has this Codigo, nothing changes in the table, but the
				// in-memory prices below are still overwritten.
				curDb.Database().update("Produtos", args, "Codigo=?", new String[] { mProduto.Codigo });
				curDb.close();
				
				// mProduto is the object later passed to the listener, so the caller receives the
				// updated prices.
				mProduto.PrecoVenda1 = act_p1;
				mProduto.PrecoVenda2 = act_p2;
				mProduto.PrecoVenda3 = act_p3;
				mProduto.PrecoVenda4 = act_p4;
				mProduto.PrecoVenda5 = act_p5;
				mProduto.PrecoVenda6 = act_p6;
				mProduto.PrecoVenda7 = act_p7;
				mProduto.PrecoVendaArm = act_pa;
				mProduto.PrecoVendaArmPVP = act_pap;
				mProduto.PrecoVendaArmPVPMax = act_papm;
			}
			catch ( SQLException e )
			{
				curRes.boolResult = false;
				curRes.retMsg = e.getMessage();
			}
			finally
			{
				if( curDb != null )
				{
					if( curDb.Database() != null && curDb.Database().isOpen() )
						curDb.Database().close();
					curDb = null;
				}
			}
			return curRes;
		}

		@Override
		protected void onPostExecute( RetDiversos result )
		{
			super.onPostExecute(result);
			if( result.boolResult )
			{
				// The lookup always follows a successful step, including the case where no active
				// row existed.
				new Preco_Lote_cur().execute();
			}
			else
			{
				hideProgress();
				new EAlert(mctx).e_ShowInfoAlert("Atenção", result.retMsg, "Ok", null);
			}
		}
	}
	
	private class Preco_Lote_cur extends EAsyncTask<Void, Void, RetDiversos>
	{
		/**
		 * Set in the background and read in onPostExecute of this same task instance. It becomes
		 * the listener's Result.
		 */
		private boolean mResultLote;
		
		public Preco_Lote_cur()
		{
			mResultLote = false;
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		protected RetDiversos doInBackground( Void... params )
		{
			RetDiversos curRes = new RetDiversos();
			curRes.dblResult = 0;
			curRes.boolResult = true;
			
			DB_Transf curDbSys = new DB_Transf(mctx, mVerProdutoDBName);
			try
			{
				curDbSys.open();
				
				// Looks only at rows whose Act_Activa is null or 0, so the active rows read in the
				// first step are skipped. A row for this exact warehouse is tried first.
				Cursor cursor = curDbSys.rawQuery_COLLATE("Select * from TabProdutoLotePreco Where Produto=? and Lote=? and Armazem=? and ifnull(Act_Activa,0)=0 ", new String[] { mProduto.Codigo, mLote, mArmazem });
				if( cursor != null )
				{
					if( cursor.moveToFirst() )
					{
						// For example, a matching row with PrecoVenda 2.5 gives dblResult 2.5 and
						// Result true. If neither query matches, the listener gets false and 0.
						curRes.dblResult = cursor.getDouble( cursor.getColumnIndex("PrecoVenda") );
						mResultLote = true;
					}
					cursor.close();
				}
				
				// No price for this warehouse: fall back to the price without warehouse
				if( !mResultLote )
				{
					Cursor cursor2 = curDbSys.rawQuery_COLLATE("Select PrecoVenda from TabProdutoLotePreco Where Produto=? and Lote=? and Armazem='' and ifnull(Act_Activa,0)=0 ", new String[] { mProduto.Codigo, mLote });
					if( cursor2 != null )
					{
						if( cursor2.moveToFirst() )
						{
							curRes.dblResult = cursor2.getDouble( cursor2.getColumnIndex("PrecoVenda") );
							mResultLote = true;
						}
						cursor2.close();
					}
				}
			}
			catch ( SQLException e )
			{
				curRes.boolResult = false;
				curRes.retMsg = e.getMessage();
			}
			finally
			{
				if( curDbSys != null )
				{
					if( curDbSys.Database() != null && curDbSys.Database().isOpen() )
						curDbSys.Database().close();
					curDbSys = null;
				}
			}
			return curRes;
		}

		@Override
		protected void onPostExecute( RetDiversos result )
		{
			super.onPostExecute(result);
			if( result.boolResult )
			{
				if( mCompletedListener != null )	mCompletedListener.onPrecosLotesCompleted(mResultLote, mProduto, mActPrecoLote, result.dblResult);
			}
			else
			{
				hideProgress();
				new EAlert(mctx).e_ShowInfoAlert("Atenção", result.retMsg, "Ok", null);
			}
		}
	}
	
	
	/**
	 * Each control is optional, so either one may be null.
	 */
	private void hideProgress()
	{
		if( mPgDialog != null )	mPgDialog.e_dismiss();
		if( mPgLoading != null ) mPgLoading.setVisibility( View.GONE );
	}
	private void showProgress()
	{
		if( mPgDialog != null )	mPgDialog.e_show();
		if( mPgLoading != null ) mPgLoading.setVisibility( View.VISIBLE );
	}
}
