/*
 * Holds the display settings for one list view column: the field it shows, caption, width,
 * alignment, format code and padding. Every constructor except the no-argument one turns the
 * alignment code into an Android Gravity value. Right-aligned columns get a base right padding of
 * 2, except in the overload that takes an explicit right padding. All fields are public, so
 * callers can still change any value after construction.
 */
package pt.elsif.wefatline;

import android.view.Gravity;

public class ListViewColumn {

	public String fieldName,fieldCaption,fieldLista;
	public int fieldWidth,fieldAlign,fieldFormat,fieldGravity,fieldNumDec;
	public EBotao columnBut;
	public boolean hiddenColumn=false;
	public int paddingLeft=5,paddingRight=0; // parte direita das colunas alinhadas à direita ficam com 2 pixels menos
	public boolean fillToEnd=false;
	public float fieldWeigth=0;
	private int mBasePaddingRight_Right=2; // padding extra que as colunas tem quando alinhadas à direta.
	/**
	 * Alignment codes read by the constructors. Any other value leaves only vertical centring, for
	 * example fieldAlign 7 gives Gravity.CENTER_VERTICAL.
	 */
	public static final int Align_Left=0,Align_Right=1,Align_Center=2;
	/**
	 * Format codes that are only stored in fieldFormat; this class does not interpret them itself.
	 */
	public static final int Format_String=0,
						Format_Date=1,
						Format_Double=2,
						Format_Lista=3,
						Format_Integer=4,
						Format_Long=5;
	
	/**
	 * Unlike the other constructors, this one does not derive gravity from the alignment.
	 * fieldGravity stays -1 and fieldNumDec is 4 until the caller sets them.
	 */
	public ListViewColumn() {
	 fieldName="";
	 fieldCaption="";
	 fieldWidth=0;
	 fieldAlign=Align_Left;
	 fieldFormat=Format_String;
	 fieldLista="";
	 fieldGravity=-1;
	 fieldNumDec=4;
	 hiddenColumn=false;
	 paddingLeft=5;
	 paddingRight=0;
	 fillToEnd=false;
	 fieldWeigth=0;
	}

	/**
	 * paddingLeft keeps its initializer value of 5 here. For example, Align_Right gives
	 * CENTER_VERTICAL|RIGHT with paddingRight 2.
	 */
	public ListViewColumn(String fieldName, String fieldCaption,
			int fieldWidth, int fieldAlign, int fieldFormat,String fieldLista, int NumDec) {
		super();
		this.fieldName = fieldName;
		this.fieldCaption = fieldCaption;
		this.fieldWidth = fieldWidth;
		this.fieldAlign = fieldAlign;
		this.fieldLista = fieldLista;
		this.fieldFormat=fieldFormat;
		this.fieldNumDec=NumDec;
		if(fieldAlign==Align_Left)
			fieldGravity=Gravity.CENTER_VERTICAL | Gravity.LEFT;
		else
			if(fieldAlign==Align_Right)
			{
				fieldGravity=Gravity.CENTER_VERTICAL | Gravity.RIGHT;
				// mBasePaddingRight_Right already holds 2 at this point, because field
				// initializers run right after super() and before this body.
				paddingRight=mBasePaddingRight_Right;
			}
		else 
			if(fieldAlign==Align_Center)
				fieldGravity=Gravity. CENTER;
			else
				fieldGravity=Gravity.CENTER_VERTICAL;
	}
	
	/**
	 * Same steps as the seven-argument form, after which PadLeft replaces the default 5.
	 */
	public ListViewColumn(String fieldName, String fieldCaption,
			int fieldWidth, int fieldAlign, int fieldFormat,String fieldLista, int NumDec,int PadLeft) {
		super();
		this.fieldName = fieldName;
		this.fieldCaption = fieldCaption;
		this.fieldWidth = fieldWidth;
		this.fieldAlign = fieldAlign;
		this.fieldLista = fieldLista;
		this.fieldFormat=fieldFormat;
		this.fieldNumDec=NumDec;
		if(fieldAlign==Align_Left)
			fieldGravity=Gravity.CENTER_VERTICAL | Gravity.LEFT;
		else
			if(fieldAlign==Align_Right)
			{
				fieldGravity=Gravity.CENTER_VERTICAL | Gravity.RIGHT;
				paddingRight=mBasePaddingRight_Right;
			}
		else 
			if(fieldAlign==Align_Center)
				fieldGravity=Gravity. CENTER;
			else
				fieldGravity=Gravity.CENTER_VERTICAL;
		this.paddingLeft=PadLeft;		
	}		
	
	/**
	 * No base padding is added for right alignment in this overload, so paddingRight is exactly
	 * PadRight.
	 */
	public ListViewColumn(String fieldName, String fieldCaption,
			int fieldWidth, int fieldAlign, int fieldFormat,String fieldLista, int NumDec,int PadLeft, int PadRight) {
		super();
		this.fieldName = fieldName;
		this.fieldCaption = fieldCaption;
		this.fieldWidth = fieldWidth;
		this.fieldAlign = fieldAlign;
		this.fieldLista = fieldLista;
		this.fieldFormat=fieldFormat;
		this.fieldNumDec=NumDec;
		if(fieldAlign==Align_Left)
			fieldGravity=Gravity.CENTER_VERTICAL | Gravity.LEFT;
		else
			if(fieldAlign==Align_Right)
			{
				fieldGravity=Gravity.CENTER_VERTICAL | Gravity.RIGHT;
			}
		else 
			if(fieldAlign==Align_Center)
				fieldGravity=Gravity. CENTER;
			else
				fieldGravity=Gravity.CENTER_VERTICAL;
		this.paddingLeft=PadLeft;
		this.paddingRight=PadRight;
	}		
	
	/**
	 * Left padding stays at 5, and right-aligned columns still get the base right padding of 2.
	 */
	public ListViewColumn(String fieldName, String fieldCaption,
			int fieldWidth, int fieldAlign, int fieldFormat,String fieldLista, int NumDec,boolean hiddenColumn) {
		super();
		this.fieldName = fieldName;
		this.fieldCaption = fieldCaption;
		this.fieldWidth = fieldWidth;
		this.fieldAlign = fieldAlign;
		this.fieldLista = fieldLista;
		this.fieldFormat=fieldFormat;
		this.fieldNumDec=NumDec;
		if(fieldAlign==Align_Left)
			fieldGravity=Gravity.CENTER_VERTICAL | Gravity.LEFT;
		else
			if(fieldAlign==Align_Right)
			{
				fieldGravity=Gravity.CENTER_VERTICAL | Gravity.RIGHT;
				paddingRight=mBasePaddingRight_Right;
			}
		else 
			if(fieldAlign==Align_Center)
				fieldGravity=Gravity. CENTER;
			else
				fieldGravity=Gravity.CENTER_VERTICAL;
	 this.hiddenColumn = hiddenColumn;
	}	

	/**
	 * fieldWeigth remains 0 from its initializer; this overload sets only fillToEnd and
	 * hiddenColumn beyond the basic fields.
	 */
	public ListViewColumn(String fieldName, String fieldCaption,
			int fieldWidth, int fieldAlign, int fieldFormat,String fieldLista, int NumDec,boolean hiddenColumn,boolean fillToEnd) {
		super();
		this.fieldName = fieldName;
		this.fieldCaption = fieldCaption;
		this.fieldWidth = fieldWidth;
		this.fieldAlign = fieldAlign;
		this.fieldLista = fieldLista;
		this.fieldFormat=fieldFormat;
		this.fieldNumDec=NumDec;
		this.fillToEnd=fillToEnd;
		if(fieldAlign==Align_Left)
			fieldGravity=Gravity.CENTER_VERTICAL | Gravity.LEFT;
		else
			if(fieldAlign==Align_Right)
			{
				fieldGravity=Gravity.CENTER_VERTICAL | Gravity.RIGHT;
				paddingRight=mBasePaddingRight_Right;
			}
		else 
			if(fieldAlign==Align_Center)
				fieldGravity=Gravity. CENTER;
			else
				fieldGravity=Gravity.CENTER_VERTICAL;
	 this.hiddenColumn = hiddenColumn;
	}	
	
}
