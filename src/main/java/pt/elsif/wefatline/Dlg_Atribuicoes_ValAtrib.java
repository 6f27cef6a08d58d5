/*
 * Shows a modal dialog for entering an amount to assign from one source document. It displays the
 * document's identification, its balance, the total to assign and the amount still unassigned.
 * Confirm checks the entered amount in a fixed order: zero, then above the balance, then negative,
 * then above the unassigned amount rounded to the configured decimals. A rejected amount opens an
 * alert and leaves the dialog open, and the alert's option 1 resets the field to a bounded value.
 * Every outcome that closes the dialog reports through the listener, which must be set before a
 * click to receive it.
 */
package pt.elsif.wefatline;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class Dlg_Atribuicoes_ValAtrib extends EDialog {

	Context m_ctx;

	ETextView tvDocOrigem;

	EValor evalSaldoDoc;
	ETextView tvValor_a_Atribuir;
	ETextView tvValor_ja_Atribuido;
	EValor evalAAtribuir;

	EBotao butConfirmar;
	EBotao butCancelar;
	
	// Listener para informar de ação
	public interface onActAtribListener {
		/**
		 * confirmou is true on the Confirm path and false on Cancel; valido is true only for a
		 * positive amount that passed every check; valor is that amount, otherwise 0.
		 */
		abstract void onAct(boolean confirmou, boolean valido, double valor);
	}

	private onActAtribListener onActAtrib = null;
	/**
	 * Copy of the balance argument; Confirm reads the balance back from evalSaldoDoc at click
	 * time, not from this field.
	 */
	private double mSaldoDoc = 0;
	private double mTotAAtribuir = 0;
	private double mTotPorAtribuir = 0;

	public void setOnActAtribListener(onActAtribListener _event) {
		onActAtrib = _event;
	}

	/**
	 * ValAAtribuir is the total to assign, ValAtribuido the part already assigned, and valor_atrib
	 * the initial amount placed in the entry field; both dates go through Funcoes.string_gData
	 * before display.
	 */
	public Dlg_Atribuicoes_ValAtrib(Context ctx, String tipo_doc_origem, String doc_origem, String data_doc_origem, String data_venc_doc_origem, 
			double ValAAtribuir, double ValAtribuido, double mSaldoDoc, double valor_atrib) {
		super(ctx);

		m_ctx = ctx;

		setContentView(R.layout.dlg_atribuicoes_valatrib);

		e_DO_setLayout(true);

		// With cancel disabled, the dialog closes only through the two buttons, so each close goes
		// through a path that can notify the listener.
		setCancelable(false);

		// The parameter shadows the field of the same name, hence the explicit this.
		this.mSaldoDoc = mSaldoDoc;

		tvDocOrigem = (ETextView) findViewById(R.id.tvDocOrigem);


		tvValor_a_Atribuir = (ETextView) findViewById(R.id.tvValor_a_Atribuir);
		tvValor_a_Atribuir.setText("Valor a atribuir: " + Funcoes.string_FDNum(ValAAtribuir, MainMod.config_ParamGeral.CasaDec));
		tvValor_ja_Atribuido = (ETextView) findViewById(R.id.tvValor_ja_Atribuido);
		// For example, ValAAtribuir 100 and ValAtribuido 30 give 70, shown as the amount still to
		// assign.
		double valPorAtribuir = ValAAtribuir - ValAtribuido ;
		tvValor_ja_Atribuido.setText("Valor por atribuir: " + Funcoes.string_FDNum(valPorAtribuir, MainMod.config_ParamGeral.CasaDec));
		this.mTotAAtribuir = ValAAtribuir;
		this.mTotPorAtribuir = valPorAtribuir;

		evalSaldoDoc = (EValor) findViewById(R.id.evalSaldoDoc);
		evalSaldoDoc.e_setNumDec(MainMod.config_ParamGeral.CasaDec);
		evalSaldoDoc.e_setValor(mSaldoDoc);
		evalAAtribuir = (EValor) findViewById(R.id.evalAAtribuir);
		evalAAtribuir.e_setNumDec(MainMod.config_ParamGeral.CasaDec);
		evalAAtribuir.e_setValor(valor_atrib);

		String s_data_doc = Funcoes.string_gData(data_doc_origem);
		String s_data_venc_doc = Funcoes.string_gData(data_venc_doc_origem);

		tvDocOrigem.setText("Documento " + tipo_doc_origem + " número " + doc_origem + 
				" de " + s_data_doc + "\nData de Vencimento " + s_data_venc_doc);

		butCancelar = (EBotao) findViewById(R.id.butCancelar);
		butCancelar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {			
				dismiss();
		
				if (onActAtrib != null)
					onActAtrib.onAct(false, false, 0);
			}

		});

		butConfirmar = (EBotao) findViewById(R.id.butConfirmar);
		butConfirmar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {			

				// Both values are read when the button is clicked, so any edits made in the fields
				// since construction are included.
				final double saldoDoc = evalSaldoDoc.e_getValor();
				final double tAAtribuir = evalAAtribuir.e_getValor();

				// Valor zero: confirma sem valor válido
				if (tAAtribuir == 0) {
					dismiss();
					
					if (onActAtrib != null)
						onActAtrib.onAct(true, false, 0);
					return;
				}

				// With balance 50, an entry of 60 stops here even if 100 is still unassigned,
				// because the balance check runs before the unassigned-amount check.
				if (tAAtribuir > saldoDoc) {
					EAlert alert = new EAlert(m_ctx);
					alert.setOnClicouListener(new EAlert.onClicouListener() {

						@Override
						public void Clicou(Context ctx, int OpcaoEscolhida,
								String Texto1, String Texto2, String Texto3,
								Object Params) {
							
							if (OpcaoEscolhida == 1){
								
								// In this branch tAAtribuir already exceeds saldoDoc, so option 1
								// sets the field to the document balance.
								if (saldoDoc <= tAAtribuir)
									evalAAtribuir.e_setValor(saldoDoc);
							}
						}
					});
					// The return keeps the dialog open so the user can confirm again with the
					// corrected value.
					alert.e_ShowInfoAlert("Atenção", "O Valor introduzido é maior que o saldo do documento!", "Ok", null);
					return;					
				}
				else
					if (tAAtribuir < 0) {
						EAlert alert = new EAlert(m_ctx);
						alert.setOnClicouListener(new EAlert.onClicouListener() {

							@Override
							public void Clicou(Context ctx, int OpcaoEscolhida,
									String Texto1, String Texto2, String Texto3,
									Object Params) {

								if (OpcaoEscolhida == 1){
									evalAAtribuir.e_setValor(0);			
								}
							}
						});
						alert.e_ShowInfoAlert("Atenção", "Não pode atribuir valor negativo!", "Ok", null);
						return;						
					}
					else {
						// Não deve atribuir mais que o valor por atribuir
						final double disponivel = BigDecimal.valueOf(ValAAtribuir - ValAtribuido)
								.setScale(MainMod.config_ParamGeral.CasaDec, RoundingMode.HALF_UP).doubleValue();
						// The unassigned amount is rounded HALF_UP to CasaDec decimals before
						// comparison; for example, 10 minus 3.333 with 2 decimals gives 6.67, so
						// an entry of 6.67 passes and 6.68 is rejected.
						if (tAAtribuir > disponivel) {
							EAlert alert = new EAlert(m_ctx);
							alert.setOnClicouListener(new EAlert.onClicouListener() {

								@Override
								public void Clicou(Context ctx, int OpcaoEscolhida,
										String Texto1, String Texto2, String Texto3,
										Object Params) {
									if (OpcaoEscolhida == 1){
										evalAAtribuir.e_setValor(disponivel);
									}
								}
							});
							alert.e_ShowInfoAlert("Atenção", "O Valor introduzido é maior que o total disponível para atribuir!", "Ok", null);
							return;
							
						} else
						{
							// Zero and negative amounts have already returned, so this branch
							// closes the dialog and reports the entered amount as valid.
							if (tAAtribuir > 0) {
								dismiss();
								
								if (onActAtrib != null)
									onActAtrib.onAct(true, true, tAAtribuir);
							}
							else
								dismiss();	
						}
					}
			}
		});
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The height and width fractions are applied after the base onCreate has run.
		e_set_Perc_height((float)0.7);
		e_set_Perc_width((float)0.9);

	}


}
