/*
 * Implements a reusable search field made of a caption button that opens a lookup dialog and an
 * eraser button that clears the choice. Subclasses store queries, columns, titles and flags
 * through setters, then call _Init, which builds both buttons. The first caption click creates the
 * dialog from the values held at that moment, and later clicks reuse it. Row picks and save clicks
 * in the dialog pass out through the listeners set here, and filter clicks reach the filter
 * listener so the subclass can add clauses. The buttons exist only after _Init, so caption, clear,
 * show and enable calls need it first.
 */
package pt.elsif.wefatline;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class CTabPesq_Base extends RelativeLayout{
	
	private String mSQLLetras;
	private String mSQLBase;
	private String mSQLLista;
	private String mOrderBase;
	/**
	 * Used by the click handlers to reach this control's listener fields.
	 */
	private CTabPesq_Base thisInstance;
	
	// Parameter to be sent to the dialog
	private int mespecial = 0;
	
	// The row height of listview rows
	private int mlvwRowHeight = -1;

	private String mCampoDescricao = "Descricao";
	private Context mctx;
	
	public interface onClicouDialogListaListener { void onClicouDialogLista(String valorlista  , int especial ,long numregisto , double totliq );} 
	private onClicouDialogListaListener mOnClicouLista;
	
	public void setOnClicouDialogListaListener(onClicouDialogListaListener value) {
		mOnClicouLista = value;
	}
	
	public interface onClearListener { void onClear(); };	
	/**
	 * Set by subclasses to reset their own data. On a clear it runs before mOnClearListener.
	 */
	private onClearListener mOnClicouClearListener;
	
	public void setOnClicouClearListener_usointerno(onClearListener value ) {
		mOnClicouClearListener = value ;
	}	
	/**
	 * The public clear listener, set through setOnClearListener; it runs after the internal one.
	 */
	private onClearListener mOnClearListener;
	 
	public interface onClicouDialogGravarListener { void onClicouDialogGravar(); };
	
	private onClicouDialogGravarListener mOnClicouDialogGravarListener;

	public void setonClicouDialogGravarListener(onClicouDialogGravarListener value) {
		mOnClicouDialogGravarListener = value;
	}
	
	public interface onClicouFiltrosdialogListener { void onClicouFiltrosDialog(CTabPesq_BaseDlg dlg); };

	private onClicouFiltrosdialogListener mOnClicouFiltros;

	public void setonClicouFiltrosdialogListener(onClicouFiltrosdialogListener value) {
		mOnClicouFiltros = value;
	}

	// RecordID ->> Nome do campo
	private String mFieldForRecordID = "NumRegisto";
	private String mSelectedRecordCodigo = "";
	private String mCampoChaveLista = "Codigo";

	private EBotao butClear;
	private EBotao butTitulo;
	
	/**
	 * Created on the first caption click and then reused. Setting it to null makes the next click
	 * build a new dialog.
	 */
	public CTabPesq_BaseDlg dlgPesq;

	public CTabPesq_Base(Context context) {
		super(context);
		
		mctx = context;
		thisInstance = this;
		
		DesignView();
	}
	
	public CTabPesq_Base(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mctx = context;
		thisInstance = this;
		
		
		DesignView();
	}
	
	public void setEspecial(int especial) {
		mespecial = especial;
	}
	
	public void setLvwRowHeight(int value) {
		mlvwRowHeight = value; 
	}

	private void DesignView() {
		// In the layout editor only, shows a placeholder button naming the control, because the
		// real buttons are built at run time in _Init.
		if (isInEditMode()) {
			Button dummy = new Button(mctx);
			dummy.setText("CTabPesq_Base" + " " + getId() + " " + getTag()) ;
			RelativeLayout.LayoutParams lpnew = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			addView(dummy, lpnew);
		}
	}	
	
	/**
	 * Columns are copied into the dialog's list only when the dialog is built, so they must be
	 * added before the first click.
	 */
	final public ArrayList<ListViewColumn> listViewColumns = new ArrayList<ListViewColumn>();
	
	public void setSQLLetras(String value) {
		mSQLLetras = value;
	}

	public String getSQLLetras() {
		return mSQLLetras;
	}
	
	public void setFieldForRecordID(String value) {
		mFieldForRecordID = value;
	}
	
	public void setSelectedRecordCodigo(String value) {
		mSelectedRecordCodigo = value;
	}	
	
	public void setCampoChaveLista(String value) {
		mCampoChaveLista = value;
	}
	
	/**
	 * Injects a row limit n taken from MainMod.config_ParamGeral.RegistosVisualizar. Without
	 * DISTINCT, every case-sensitive "Select" becomes "Select TOP n ". With it, each "Select
	 * distinct " in any case keeps its own text ($0) and gains "TOP n ". With n = 50, "Select a
	 * from t" gives "Select TOP 50  a from t", and "select distinct a" gives "select distinct TOP
	 * 50 a".
	 */
	public void setSQLBase(String value) {
		String sqlbase = "";
		if (!value.toUpperCase().contains("SELECT DISTINCT")){
			sqlbase = value.replace("Select", String.format("Select TOP %d ", (int)MainMod.config_ParamGeral.RegistosVisualizar));
		} else {
			sqlbase = value.replaceAll("(?i)Select distinct ", String.format("$0TOP %d ", (int)MainMod.config_ParamGeral.RegistosVisualizar));
		}
		mSQLBase = sqlbase;
	}

	public void setSQLLista(String value) {
		mSQLLista = value;
	}

	public void setOrderBase(String value) {
		mOrderBase = value;
	}
	
	public void setCampoDescricao(String p_CampoDescricao) {
		mCampoDescricao = p_CampoDescricao;
	}	

	public void setOnClearListener(onClearListener value ) {
		mOnClearListener = value ;
	}
	
	
	private String mFiltraBloqSQL="";
	public void setSQLFiltraBloq(String value) {
		mFiltraBloqSQL = value;
	}
	

	String mInitialText = "Clique para pesquisar";
	/**
	 * This also updates the caption, so it must be called after _Init has created the title
	 * button.
	 */
	public void _SetInicialText(String value) {
		mInitialText = value; 
		setTextoTitulo(value);
	}
	
	public String getInitialText() {
		return mInitialText;
	}
	
	private boolean mInitLetras = false;
	private boolean mPesq3Letras= false;
	private boolean mFiltraBloq = false;
	
	public boolean getPesq3Letras() {
		return mPesq3Letras;
	}
	
	private String mTableName = "";
	public void setTableName(String value ) {
		mTableName = value;
	}
	
	public String getTableName() {
		return mTableName;
	}
	
	
	private int m_dlgFiltrosFragment = 0;
	private int m_dlgAdicionarFragment = 0;
	private String mDialogTitle = "";
	private String mDbName = "";
	private int m_height = 60;
	private boolean mShowAdicionar= false;
	
	private String mAdicionalSQL="";
	/**
	 * Drops the cached dialog so that the next click builds a new one with the new clause.
	 */
	public void _setAdditionalAndSQL(String value ) {
		mAdicionalSQL= value;
		dlgPesq = null;
	}
	
	
	public void setDialogTitle(String value ) {
		mDialogTitle= value;
	}
	

	public String getmDialogTitle() {
		return mDialogTitle;
	}
	
	public void setShowAdicionar(boolean value ) { 
		mShowAdicionar= value;
	}
	
	public boolean getShowAdicionar() {
		return mShowAdicionar;
	}
	

	public void setSQLGrupos(String value) {
		mSQLGrupos = value;
	}

	public void setSQLFamilias(String value) {
		mSQLFamilias = value;
	}
	
	public void setSQLSubFamilias(String value) {
		mSQLSubFamilias = value;
	}
	
	private String mSQLGrupos = "";
	private String mSQLFamilias = "";
	private String mSQLSubFamilias = "";


	/**
	 * Read only in _Init, so it must be set before _Init to affect the button heights.
	 */
	public void setHeight(int value) {
		m_height = value;
	}
	
	public void _Init(Context context, boolean initLetras, boolean filtraBloq, boolean pesq3Letras, int dlgFiltrosFragment, int dlgAdicionarFragment) {
		_Init(context,initLetras, filtraBloq, pesq3Letras, dlgFiltrosFragment, MainMod.DB_TransfName, dlgAdicionarFragment);
	}

	/**
	 * Takes the same path as tapping the eraser: both clear listeners run, then the caption
	 * returns to the initial text.
	 */
	public void _Clear() {
		butClear.performClick();
	}
	
	/**
	 * Stores the settings the dialog will later read, builds the caption and eraser buttons, and
	 * wires up their clicks.
	 */
	public void _Init(Context context, boolean initLetras, boolean filtrabloq, boolean pesq3Letras, int dlgFiltrosFragment, String p_DB_TransfName, int dlgAdicionarFragment) {
		
		mctx = context;
		mDbName = p_DB_TransfName;
		mInitLetras = initLetras;
		mPesq3Letras = pesq3Letras;
		mFiltraBloq = filtrabloq;
		m_dlgFiltrosFragment = dlgFiltrosFragment;
		m_dlgAdicionarFragment = dlgAdicionarFragment;

		ViewID viewID = new ViewID();


		butTitulo = new EBotao(context);
		
		butTitulo.setText(mInitialText);
		butTitulo.setHeight(Funcoes.sp_to_pixel(mctx,m_height));
		butTitulo.setId(viewID.getUniqueId());
		butTitulo.setGravity(Gravity.CENTER_VERTICAL);
		butTitulo.setTextSize(TypedValue.COMPLEX_UNIT_SP,Funcoes.pixel_to_sp(context,MainMod.ctrls_textsize_default()));
		butTitulo.setTextColor(MainMod.ctrls_cor_textcolor_default());


		// These first params pin the caption to the top. They are replaced below once the eraser
		// has an id to anchor to.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		addView(butTitulo,lp);

		butClear = new EBotao(context);
		butClear.setCompoundDrawablesWithIntrinsicBounds(R.drawable.borracha_64,0, 0, 0);
		butClear.setHeight(Funcoes.sp_to_pixel(mctx,m_height));
		butClear.setWidth(Funcoes.sp_to_pixel(mctx,64));
		butClear.setId(viewID.getUniqueId());
		RelativeLayout.LayoutParams lpc = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpc.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lpc.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		addView(butClear,lpc);

		// In the final layout the caption fills the width left of the eraser, and both are aligned
		// to the bottom.
		RelativeLayout.LayoutParams lpNovo = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lpNovo.addRule(RelativeLayout.LEFT_OF, butClear.getId());
		lpNovo.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		butTitulo.setLayoutParams(lpNovo);
		
		// The internal listener resets the subclass's data first, then the public listener runs,
		// then the caption returns to the initial text.
		butClear.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if (thisInstance.mOnClicouClearListener != null)
					thisInstance.mOnClicouClearListener.onClear();
				if (thisInstance.mOnClearListener != null)
					thisInstance.mOnClearListener.onClear();
				setTextoTitulo(mInitialText);
			}
		});

		butTitulo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// The flag is static and shared by every instance, so while any search dialog is
				// open, caption clicks on all such controls do nothing.
				if (mClicouBotaoTitulo) return;
				mClicouBotaoTitulo = true;
				

				// Built once from the fields as they are now. Later setter calls reach the dialog
				// only after _setAdditionalAndSQL clears it.
				if (dlgPesq == null) {	
						dlgPesq = new CTabPesq_BaseDlg(mctx, m_dlgFiltrosFragment, mInitLetras, mPesq3Letras, mShowAdicionar, mDialogTitle, mTableName, mSQLLetras, mSQLBase, mSQLLista,  mOrderBase, mDbName, mFiltraBloq, m_dlgAdicionarFragment
													   , mespecial
													   );
					
						dlgPesq.setSelectGrupos(mSQLGrupos);
						dlgPesq.setSelectFam(mSQLFamilias);
						dlgPesq.setSelectSubFam(mSQLSubFamilias);
						
						dlgPesq.setSQLAndWhereFiltraBloq(mFiltraBloqSQL);
						dlgPesq.setAndWhereBase(mAdicionalSQL);
						dlgPesq.setRecordIdField(mFieldForRecordID);
						dlgPesq.setCampoDescricao(mCampoDescricao);
						dlgPesq.setCampoChaveLista(mCampoChaveLista);
						dlgPesq.setSelectedRecordCodigo(mSelectedRecordCodigo);
						
						
						// Forwards the dialog's filter button to the subclass, which builds the
						// extra WHERE text and calls setFiltrosAndLoad.
						dlgPesq.setOnClicouFiltrosListener(new CTabPesq_BaseDlg.onClicouFiltrosListener() {

							@Override
							public void onClicouFiltros(
									CTabPesq_BaseDlg dlgFiltros) {
								if (mOnClicouFiltros != null)
									mOnClicouFiltros.onClicouFiltrosDialog(dlgFiltros);	
							}
						});
					


					for(ListViewColumn column  : listViewColumns) {
						dlgPesq.lvwTabela.e_addColumn(column);
					}
					
					if(mlvwRowHeight > 0)
						dlgPesq.lvwTabela.e_setRowHeight(mlvwRowHeight);

					// Dismiss and cancel both clear the flag, so the caption can open the dialog
					// again.
					dlgPesq.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							mClicouBotaoTitulo = false;
						}
					});
					
					dlgPesq.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							mClicouBotaoTitulo = false;
						}
					});					
					
 				}
				// Re-attached on every click, outside the build step, so the dialog reports to
				// whatever listeners are set at that moment.
				dlgPesq.setOnClicouListaListener(new CTabPesq_BaseDlg.onClicouListaListener() {
					@Override
					public void onClicouLista(String valorlista  , int especial , long numregisto , double totliq  ) {
						if (mOnClicouLista!=null) mOnClicouLista.onClicouDialogLista(valorlista , especial , numregisto , totliq );
					}
				});
				
				dlgPesq.setOnClicouGravarListener(new CTabPesq_BaseDlg.onClicouGravarListener() {
					@Override
					public void onClicouGravar() {
						if (mOnClicouDialogGravarListener!=null) mOnClicouDialogGravarListener.onClicouDialogGravar();
					}
				});				
				
				// When EDialog reports that other dialogs are shown, nothing opens, and the flag
				// is cleared at once so a later click can retry.
				if (!EDialog.E_OtherDialogsShown(dlgPesq)) dlgPesq.show();
				else mClicouBotaoTitulo = false;
			}
		});


	}
	

	public void setTextoTitulo(String text) {
		// Blank or whitespace-only text falls back to the initial caption.
		if (text.trim().length() == 0){
			butTitulo.setText(mInitialText);	
		}else{
			butTitulo.setText(text);	
		}
	}
	
	private static boolean mClicouBotaoTitulo;

	/**
	 * Opens the dialog as a caption tap would, subject to the same static guard.
	 */
	public void _ShowPesquisa() {
		butTitulo.performClick();
	}
	
	@Override
	public void setEnabled(boolean value) {
		// Both child buttons follow the control's enabled state. This needs _Init first, because
		// the buttons are null before it.
		super.setEnabled(value);
		butClear.setEnabled(value);
		butTitulo.setEnabled(value);
	}	
}
