/*
 * Dialog for entering price, units per package and quantity, which reports the price and the total
 * quantity to a listener. The constructor fills all three fields. Each time the dialog is shown,
 * units are reset to 1.0 and focused, replacing the qtd_embal value.
 */
package pt.elsif.wefatline;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

public class frmFaturaCli1_dlgCB_Interatividade extends EDialog {


	private onSelectListener mListener;
	private Context mctx;

	private double m_quant_ori;
	EValor m_evalUnidades;
	EValor m_evalQuantidade;
	EValor m_evalPreco;
	EProgressDialog m_pgDialog;

	public void SetOnSelectListener(onSelectListener listener) {
		mListener = listener;
	}

	public interface onSelectListener {
		void onSelect(double Preco, double QuantidadeTotal);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The show listener runs after the constructor, so units always start at 1.0 no matter
		// what qtd_embal was passed.
		this.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				m_evalUnidades.e_setValor(1.0);
				m_evalUnidades.requestFocus();
			}
		});
	}

	public frmFaturaCli1_dlgCB_Interatividade(Context ctx, double preco, double quant, double qtd_embal) {

		super(ctx);

        mctx = ctx;
        m_quant_ori = quant;

		// Layout Resize
		e_set_Perc_height(0.70f);
		e_set_Perc_width(0.90f);
		// Layout resize End

		setContentView(R.layout.frmfaturacli1_cb_interatividade);

		m_evalPreco = (EValor) findViewById(R.id.frmfaturacli1_ins_cb_interatividade_evalPreco);
		m_evalUnidades = (EValor) findViewById(R.id.frmfaturacli1_ins_cb_interatividade_evalUnidades);
		m_evalQuantidade = (EValor) findViewById(R.id.frmfaturacli1_ins_cb_interatividade_evalQuantidade);

		m_evalPreco.e_setValor(preco);
		m_evalUnidades.e_setValor(qtd_embal);
		m_evalQuantidade.e_setValor(quant);

		EBotao butContinuar = (EBotao) findViewById(R.id.frmfaturacli1_ins_cb_interatividade_butContinuar);
		butContinuar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Dismissing first does not lose the values, because they are read from the views
				// afterwards.
				dismiss();
				if (mListener != null) {
                    // Total is units times quantity; units 12 and quantity 3 give 36. The price is
                    // passed through unchanged.
                    double Quant_Tot = m_evalUnidades.e_getValor() * m_evalQuantidade.e_getValor();

                    mListener.onSelect(m_evalPreco.e_getValor(), Quant_Tot);
				}
			}
		});

		EBotao butCancelar = (EBotao) findViewById(R.id.frmfaturacli1_ins_cb_interatividade_butCancelar);
		butCancelar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Closes without calling the listener.
				dismiss();
			}
		});
	}
}
