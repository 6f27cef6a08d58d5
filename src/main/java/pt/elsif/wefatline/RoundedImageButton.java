package pt.elsif.wefatline;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class RoundedImageButton extends ImageButton {
	
    private float radius = 40; // Raio do canto arredondado (em pixels)
    private int normalColor  = 0xFFE0E0E0;
    private int pressedColor = 0xFFFFA81C;

    private Drawable backgroundDrawable;
    
    public RoundedImageButton(Context context) {
        super(context);
        init(context);
    }

    public RoundedImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RoundedImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

	private void updateBackground() 
    { 
        // 1. Estilo se não estiver pressionado
        GradientDrawable normalDrawable = new GradientDrawable();
        normalDrawable.setShape(GradientDrawable.RECTANGLE);
        normalDrawable.setCornerRadius(radius);
        normalDrawable.setColor(normalColor);

        // 2. Estilo se estiver pressionado
        GradientDrawable pressedDrawable = new GradientDrawable();
        pressedDrawable.setShape(GradientDrawable.RECTANGLE);
        pressedDrawable.setCornerRadius(radius);
        pressedDrawable.setColor(pressedColor);

        // 3. Selector para definir a cor correta
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable); // Quando pressionado
        stateListDrawable.addState(new int[]{}, normalDrawable); // Estado normal

        // 4. Define o background
        setBackground(stateListDrawable);
    }
	
	private void init(Context context) {
		updateBackground();
    }
	
	@Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();

        int saveCount = canvas.saveLayer(0, 0, width, height, null);

        // A classe pai desenha o conteúdo (imagem)
        super.onDraw(canvas);

        // Desenha o background manualmente (para ficar em cima)
        if (backgroundDrawable != null) {
            backgroundDrawable.setBounds(0, 0, width, height);
            backgroundDrawable.setAlpha(255);
            if (backgroundDrawable instanceof GradientDrawable) {
                ((GradientDrawable) backgroundDrawable).setCornerRadius(radius);
            }
            backgroundDrawable.draw(canvas);
        }

        canvas.restoreToCount(saveCount);
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (backgroundDrawable != null) {
            backgroundDrawable.setBounds(0, 0, w, h);
        }
    }

    // Método adicional para alterar dinamicamente o raio
    public void setCornerRadius(float radius) {
        this.radius = radius * getResources().getDisplayMetrics().density;
        updateBackground();
        invalidate();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        if (enabled) {
            setAlpha(1.0f); // Volta totalmente visível
            setClickable(true); // Pode clicar normalmente
        } else {
            // Torna a imagem "apagada"
            setAlpha(0.5f); // Deixa semitransparente
            setClickable(false); // Não deixa clicar
        }
        invalidate(); // Redesenha o botão
	}
}
