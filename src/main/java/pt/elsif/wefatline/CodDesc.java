/*
 * Holds one code/description entry, with optional caption text, three bitmaps (normal, pressed,
 * disabled), a tag and a Default integer. Each constructor fills every field: values it does not
 * take get "" for strings, 0 for ints and null for bitmaps. All fields are private and reached
 * only through plain getters and setters.
 */
package pt.elsif.wefatline;

import android.graphics.Bitmap;

public class CodDesc {

    private String Codigo;
    private String Descricao;
    private String TextAbove;
    /**
     * Stored as an int and passed through unchanged. It is 0 unless the constructor taking
     * poecaption or setPoeCaption sets it.
     */
    private int PoeCaption;
    private Bitmap Img_nor;
    private Bitmap Img_pressed;
    private Bitmap Img_disabled;
    private String Tag;


    /**
     * Integer marker set only by the three-argument constructor or setDefault, and 0 otherwise.
     */
    private int Default;

    /**
     * Empty strings rather than null, so getCodigo and getDescricao give "" on an instance built
     * without arguments.
     */
    public CodDesc(){
        Codigo = "";
        Descricao = "";
        TextAbove = "";
        PoeCaption = 0;
        Tag = "";
        this.Img_nor = null;
        this.Img_pressed = null;
        this.Img_disabled = null;
        this.Default = 0;
    }

    /**
     * Code and description are stored as given, so null arguments stay null.
     */
    public CodDesc(String codigo, String descricao){
        Codigo = codigo;
        Descricao = descricao;
        TextAbove = "";
        PoeCaption = 0;
        Tag = "";
        Img_nor = null;
        Img_pressed = null;
        Img_disabled = null;
        Default = 0;
    }

    /**
     * Only this constructor sets Default. The parameter shadows the field, so the assignment needs
     * this.Default.
     */
    public CodDesc(String codigo, String descricao, int Default){
        Tag = "";
        Codigo = codigo;
        Descricao = descricao;
        TextAbove = "";
        PoeCaption = 0;
        Img_nor = null;
        Img_pressed = null;
        Img_disabled = null;
        this.Default = Default;
    }


    /**
     * Adds the three state bitmaps, and TextAbove stays "".
     */
    public CodDesc(String codigo, String descricao, Bitmap img_nor, Bitmap img_pressed, Bitmap img_disabled){
        Codigo = codigo;
        Descricao = descricao;
        TextAbove = "";
        PoeCaption = 0;
        Tag = "";
        this.Img_nor = img_nor;
        this.Img_pressed = img_pressed;
        this.Img_disabled = img_disabled;
        this.Default = 0;
    }

    /**
     * Sets caption flag and text along with the bitmaps, while Tag stays "".
     */
    public CodDesc(String codigo, String descricao, int poecaption, Bitmap img_nor, Bitmap img_pressed, Bitmap img_disabled, String textabove){
        Codigo = codigo;
        Descricao = descricao;
        TextAbove = textabove;
        PoeCaption = poecaption;
        Tag = "";
        this.Img_nor = img_nor;
        this.Img_pressed = img_pressed;
        this.Img_disabled = img_disabled;
        this.Default = 0;
    }

    /**
     * Only this constructor takes a tag. It stores the tag through setTag, which performs a plain
     * assignment.
     */
    public CodDesc(String codigo, String descricao, int poecaption, Bitmap img_nor, Bitmap img_pressed, Bitmap img_disabled, String textabove, String tag){
        Codigo = codigo;
        Descricao = descricao;
        TextAbove = textabove;
        PoeCaption = poecaption;
        this.Img_nor = img_nor;
        this.Img_pressed = img_pressed;
        this.Img_disabled = img_disabled;
        this.Default = 0;
        this.setTag(tag);
    }

    public int getDefault(){return Default;}
    public void setDefault(int Default){this.Default = Default;}

    public String getCodigo() {
        return Codigo;
    }

    public void setCodigo(String codigo) {
        Codigo = codigo;
    }

    public String getDescricao() {
        return Descricao;
    }

    public void setDescricao(String descricao) {
        Descricao = descricao;
    }

    public String getTextAbove() {
        return TextAbove;
    }

    public void setTextAbove(String textAbove) {
        TextAbove = textAbove;
    }

    public Bitmap getImg_nor() {
        return Img_nor;
    }

    public void setImg_nor(Bitmap img_nor) {
        this.Img_nor = img_nor;
    }

    public Bitmap getImg_pressed() {
        return Img_pressed;
    }

    public void setImg_pressed(Bitmap img_pressed) {
        this.Img_pressed = img_pressed;
    }

    public Bitmap getImg_disabled() {
        return Img_disabled;
    }

    public void setImg_disabled(Bitmap img_disabled) {
        this.Img_disabled = img_disabled;
    }

    public int getPoeCaption() {
        return PoeCaption;
    }

    public void setPoeCaption(int poeCaption) {
        PoeCaption = poeCaption;
    }

    public String getTag() {
        return Tag;
    }

    public void setTag(String tag) {
        Tag = tag;
    }
}
