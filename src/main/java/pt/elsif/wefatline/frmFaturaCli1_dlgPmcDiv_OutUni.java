/*
 * Edits a pair of unit prices, purchase and cost, in a dialog. The fields are prefilled with the
 * values given to the constructor and shown with the configured price decimals. Continuar closes
 * the dialog and hands the edited values to the listener with the cancelled flag false. Cancelar
 * closes it and hands back the original constructor values with the flag true. If no listener was
 * set through SetOnSelectListener, either button only closes the dialog.
 */
package pt.elsif.wefatline;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

public class frmFaturaCli1_dlgPmcDiv_OutUni extends EDialog {
	
    private String mdata = "";
    private boolean bigscr=false;
    private boolean fezSel=false;
    private String  m_tipo="", m_data="", m_cliente="", m_armazem="";    
    private onSelectListener mListener;
    private Context mctx;

    
    EProgressDialog m_pgDialog;    
    /**
     * These original values are kept so Cancelar can return them unchanged even after the fields
     * were edited.
     */
    private double m_altera_UPCusto;
    private double m_altera_UPCompra;
	LinearLayout m_lo_pdiversos;
	EValor m_evalPCompra;
	EValor m_evalPCusto;

	//Construtor
    public frmFaturaCli1_dlgPmcDiv_OutUni(final Context context, double altera_UPCusto, double altera_UPCompra) {
        super(context);
    	mctx = context;
    	m_altera_UPCusto=altera_UPCusto;
    	m_altera_UPCompra=altera_UPCompra;
    	
        e_set_Perc_height(0.7f); //70% do altura do ecra
        e_set_Perc_width(0.9f); //90% da largura do ecra
        setContentView(R.layout.frmfaturacli1_pmcdiversos);

    	m_lo_pdiversos = (LinearLayout) findViewById(R.id.frmfaturacli1_ins_outuni_pmcdiv_layPMC);
    	m_lo_pdiversos.setVisibility(LinearLayout.VISIBLE);

        m_evalPCompra = (EValor)findViewById(R.id.frmfaturacli1_ins_outuni_pmcdiv_evalPCompra);
        m_evalPCompra.e_setNumDec(MainMod.config_ParamGeral.CasaDecPreco);
        m_evalPCompra.e_setValor(altera_UPCompra);
        
        m_evalPCusto = (EValor)findViewById(R.id.frmfaturacli1_ins_outuni_pmcdiv_evalPCusto);
        m_evalPCusto.e_setNumDec(MainMod.config_ParamGeral.CasaDecPreco);
        m_evalPCusto.e_setValor(m_altera_UPCusto);
        
        ((EBotao)findViewById(R.id.frmfaturacli1_ins_outuni_pmcdiv_butContinuar)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	dismiss();
            	if (mListener != null) {
            		// Passes the fields' current values in the order purchase, then cost, which
            		// matches the order of onSelect's parameters.
            		mListener.onSelect(false, m_evalPCompra.e_getValor(), m_evalPCusto.e_getValor());            		
            	}
            }
        });

        ((EBotao)findViewById(R.id.frmfaturacli1_ins_outuni_pmcdiv_butCancelar)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	dismiss();
            	if (mListener != null) {
            		mListener.onSelect(true, m_altera_UPCompra, m_altera_UPCusto);
            	}
            }
        });

    }

    public void SetOnSelectListener(onSelectListener onselectitemlistener) {
        this.mListener = onselectitemlistener;
    }

    
    @Override
	public boolean isShowing() {
		// fezSel limits the focus request to the first call, so later isShowing checks do not pull
		// focus back to the purchase field.
		if (fezSel==false) {
			m_evalPCompra.requestFocus();
			fezSel=true;
		}
		return super.isShowing();
	}

	public interface onSelectListener {
        public void onSelect(boolean cancelado, double bpmcompra, double bpmcusto);
    }

}
