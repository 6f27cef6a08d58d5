/*
 * Holds one grid button's data: a code, a main text, an optional second text, a bitmap key, a free
 * tag and a selection flag that the grid reads when binding to bold the texts.
 */
package pt.elsif.wefatline;

public class EGridBotoes_Rec {
    private String mCodigo;
    private String mText1;
    /**
     * Starts empty so the three-argument constructor leaves a blank second line rather than null.
     */
    private String mText2 = "";
    /**
     * A null key makes the grid hide the image for this record.
     */
    private String mBitmapKey;
    private Object mTag = null;
    /**
     * Set through the grid's E_SetSelected, which clears every record before marking the matching
     * ones.
     */
    private boolean mSeleceted = false;

    public EGridBotoes_Rec(String aCodigo, String aDescricao, String aBitmapKey) {
        mCodigo = aCodigo;
        mText1 = aDescricao;
        mBitmapKey = aBitmapKey;
    }

    public EGridBotoes_Rec(String aCodigo, String aDescricao, String aDescricao2, String aBitmapKey, Object aTag) {
        mCodigo = aCodigo;
        mText1 = aDescricao;
        mText2 = aDescricao2;
        mBitmapKey = aBitmapKey;
        mTag = aTag;
    }

    public String getCodigo() {
        return mCodigo;
    }

    public void setCodigo(String aCodigo) {
        mCodigo = aCodigo;
    }

    public String getDescricao() {
        return mText1;
    }

    public void setDescricao(String aDescricao) {
        mText1 = aDescricao;
    }

    public String getDescricao2() {
        return mText2;
    }

    public void setDescricao2(String aDescricao2) {
        mText2 = aDescricao2;
    }

    public String getBitmapKey() {
        return mBitmapKey;
    }

    public void setBitmapKey(String aBitmapKey) {
        mBitmapKey = aBitmapKey;
    }

    public Object getTag() {
        return mTag;
    }

    public void setTag(Object aTag) {
        mTag = aTag;
    }

    public void E_SetSelected(boolean aValue) {
        mSeleceted = aValue;
    }

    public boolean E_GetSelected() {
        return mSeleceted;
    }
}
