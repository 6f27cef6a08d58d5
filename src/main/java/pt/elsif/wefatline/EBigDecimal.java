/*
 * Wraps a BigDecimal that is kept rounded to a stored scale and rounding mode. Unless a
 * constructor or setter says otherwise, these are 4 places and HALF_EVEN. Every constructor builds
 * the raw BigDecimal from its input and then calls setScale(int, RoundingMode), which records the
 * scale and mode and rescales the value to match. Arithmetic methods compute on the exact
 * BigDecimal, pass the result through double and its decimal string, and return a new object
 * rounded to the receiver's scale and mode, leaving both operands unchanged. Zero tests and
 * compareTo ignore scale, while equals and hashCode do not.
 */
package pt.elsif.wefatline;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;

public class EBigDecimal
{

    /**
     * Field initializers run before any constructor body, so constructors that pass mScale and
     * mRoundingMode get 4 and HALF_EVEN.
     */
    private int mScale = 4;
    private RoundingMode mRoundingMode = RoundingMode.HALF_EVEN;
    private BigDecimal mValue;

    public EBigDecimal( double val )
    {
        // String.valueOf gives the shortest decimal that round-trips the double, so 0.1 becomes
        // exactly 0.1 rather than the long binary expansion that new BigDecimal(double) would
        // produce.
        mValue = new BigDecimal( String.valueOf( val ) );
        setScale( mScale, mRoundingMode );
    }

    public EBigDecimal( double val , int scale  )
    {
        BigDecimal aux = new BigDecimal( String.valueOf( val ) );
        aux.setScale( scale );

        mValue = aux;
        setScale( scale, mRoundingMode );
    }

    
    public EBigDecimal( double val, int scale , RoundingMode mode )
    {
        mValue = new BigDecimal( String.valueOf( val ) );
        setScale( scale, mode );
    }
    
    public EBigDecimal(double val, MathContext mc)
    {
        // Here the double's exact binary value is used, rounded to the context's precision, before
        // it is rescaled to 4 places.
        mValue = new BigDecimal(val, mc);
        setScale( mScale, mRoundingMode );
    }
    
    public EBigDecimal(float val)
    {
        mValue = new BigDecimal( String.valueOf( val ) );
        setScale( mScale, mRoundingMode );
    }
    
    public EBigDecimal(float val, int scale)
    {
        mValue = new BigDecimal( String.valueOf( val ) );
        setScale( scale, mRoundingMode );
    }
    
    public EBigDecimal(float val, int scale, RoundingMode mode)
    {
        mValue = new BigDecimal( String.valueOf( val ) );
        setScale( scale, mode );
    }
    
    public EBigDecimal(int val)
    {
        mValue = new BigDecimal( val );
        setScale( mScale, mRoundingMode );
    }
    
    public EBigDecimal(int val, MathContext mc)
    {
        mValue = new BigDecimal(val, mc);
        setScale( mScale, mRoundingMode );
    }
    
    public EBigDecimal(long val)
    {
        mValue = new BigDecimal(val);
        setScale( mScale, mRoundingMode );
    }
    
    public EBigDecimal(long val, MathContext mc)
    {
        mValue = new BigDecimal(val, mc);
        setScale( mScale, mRoundingMode );
    }
    
    public EBigDecimal(String val)
    {
        
        mValue = new BigDecimal(val);
        setScale( mScale, mRoundingMode );
    }
    
    public EBigDecimal(String val, int scale)
    {
        mValue = new BigDecimal(val);
        setScale( scale, mRoundingMode );
    }
    
    public EBigDecimal(String val, MathContext mc)
    {
        mValue = new BigDecimal(val, mc);
        setScale( mScale, mRoundingMode );
    }
    
    public EBigDecimal(BigInteger val)
    {
        mValue = new BigDecimal(val);
        setScale( mScale, mRoundingMode );
    }
    
    public EBigDecimal(BigInteger val, int scale)
    {
        // The BigInteger is the unscaled value, so (12345, 2) means 123.45; it is then rescaled to
        // the default 4 places, giving 123.4500, so the scale argument does not carry over.
        mValue = new BigDecimal(val, scale);
        setScale( mScale, mRoundingMode );
    }
    
    public EBigDecimal(BigInteger val, int scale, MathContext mc)
    {
        mValue = new BigDecimal(val, scale, mc);
        setScale( mScale, mRoundingMode );
    }
    
    public EBigDecimal(BigInteger val, MathContext mc)
    {
        mValue = new BigDecimal(val, mc);
        setScale( mScale, mRoundingMode );
    }

    public EBigDecimal( EBigDecimal val )
    {
        // Copies through the source's double value and keeps the source's scale, but takes the
        // default rounding mode rather than the source's.
        mValue = new BigDecimal( String.valueOf( val.CurrentValue().doubleValue() ) );
        setScale( val.getScale(), mRoundingMode );
    }

    public EBigDecimal( EBigDecimal val, int scale )
    {
        mValue = new BigDecimal( String.valueOf( val.CurrentValue().doubleValue() ) );
        setScale( scale, mRoundingMode );
    }

    public EBigDecimal(char[] in)
    {
        mValue = new BigDecimal(in);
        setScale( mScale, mRoundingMode );
    }

    public EBigDecimal(char[] in, int offset, int len)
    {
        mValue = new BigDecimal(in, offset, len);
        setScale( mScale, mRoundingMode );
    }

    public EBigDecimal(char[] in, int offset, int len, MathContext mc)
    {
        mValue = new BigDecimal(in, offset, len, mc);
        setScale( mScale, mRoundingMode );
    }

    public EBigDecimal(char[] in, MathContext mc)
    {
        mValue = new BigDecimal(in, mc);
        setScale( mScale, mRoundingMode );
    }


    /**
     * Rescales the current value at once with the stored rounding mode: narrowing the scale
     * rounds, and widening it pads with zeros.
     */
    public void setScale( int scale )
    {
        mScale = scale;
        setScale( mScale, mRoundingMode );
    }

    public int getScale()
    {
        return mScale;
    }

    /**
     * Since the value already has mScale digits, re-applying the same scale leaves it unchanged;
     * the new mode only matters for later rescales and arithmetic results.
     */
    public void setRoundingMode( RoundingMode mMode )
    {
        mRoundingMode = mMode;
        setScale( mScale, mRoundingMode );
    }

    public RoundingMode getRoundingMode()
    {
        return mRoundingMode;
    }

    public void setValueAndScale( double val, int scale, RoundingMode mMode )
    {
        mScale = scale;
        mRoundingMode = mMode;

        mValue = new BigDecimal( String.valueOf( val ) );
        setScale( mScale, mRoundingMode );
    }

    public void setScale( int scale, RoundingMode mMode )
    {
        mScale = scale;
        mRoundingMode = mMode;
        // BigDecimal.setScale returns a new object, so the result must be stored. With HALF_EVEN
        // at scale 4, 2.34567 becomes 2.3457, and the tie 0.12345 becomes 0.1234 because it goes
        // to the even digit. RoundingMode.UNNECESSARY throws ArithmeticException when digits would
        // be lost.
        mValue = mValue.setScale( mScale, mRoundingMode );

    }

    public EBigDecimal add( EBigDecimal value )
    {
        // The exact sum is taken with an unlimited context, and the result then takes this
        // object's scale, so 1.2500 plus an argument of 0.10 gives 1.3500 whatever the argument's
        // scale.
        BigDecimal aux = new BigDecimal(mValue.toString()).add( value.CurrentValue(), MathContext.UNLIMITED );

        EBigDecimal ret = new EBigDecimal( 0 );
        // Passing through doubleValue limits the result to what a double holds, roughly 15 to 17
        // significant digits, before it is rescaled.
        ret.setValueAndScale( aux.doubleValue(), mScale, mRoundingMode );
        return ret;
    }

    public EBigDecimal multiply( EBigDecimal value )
    {
        BigDecimal aux = new BigDecimal(mValue.toString()).multiply( value.CurrentValue(), MathContext.UNLIMITED );

        EBigDecimal ret = new EBigDecimal( 0 );
        ret.setValueAndScale( aux.doubleValue(), mScale, mRoundingMode );
        return ret;
    }

    public EBigDecimal divide( EBigDecimal value )
    {
        BigDecimal aux =  new BigDecimal(mValue.toString());
        try {
            // An unlimited context throws ArithmeticException when the quotient has no terminating
            // decimal, as with 1 divided by 3.
            aux = aux.divide( value.CurrentValue(), MathContext.UNLIMITED );
        }
        catch(Exception ex)
        { // caso hajam erros no BigDecimal
            // The fallback keeps the dividend's scale, so 1.0000 / 3.0000 gives 0.3333 under
            // HALF_UP before the final rescale. A zero divisor throws here too, and that exception
            // leaves the method.
            aux = aux.divide( value.CurrentValue(), RoundingMode.HALF_UP );
        }


        EBigDecimal ret = new EBigDecimal( 0 );
        ret.setValueAndScale( aux.doubleValue(), mScale, mRoundingMode );
        return ret;
    }

    public EBigDecimal subtract( EBigDecimal value )
    {
        BigDecimal aux = new BigDecimal(mValue.toString()).subtract( value.CurrentValue(), MathContext.UNLIMITED );

        EBigDecimal ret = new EBigDecimal( 0 );
        ret.setValueAndScale( aux.doubleValue(), mScale, mRoundingMode );
        return ret;
    }

    public EBigDecimal abs()
    {
        EBigDecimal aux = new EBigDecimal( 0 );
        aux.setValueAndScale( mValue.doubleValue(), mScale, mRoundingMode );
        // abs with an unlimited context only flips the sign; the scale set by setValueAndScale
        // stays.
        aux.mValue = aux.mValue.abs( MathContext.UNLIMITED );
        return aux;
    }

    public BigDecimal CurrentValue()
    {
        return mValue;
    }

    @Override
    public boolean equals( Object obj )
    {
        if ( obj instanceof EBigDecimal )
        {
            // BigDecimal.equals compares scale as well as value, so 2.00 and 2.0000 are unequal
            // here while compareTo returns 0 for them.
            return mValue.equals( ( (EBigDecimal) obj ).CurrentValue() );
        }
        // Any other object is compared directly against the inner BigDecimal, so a plain
        // BigDecimal with equal value and scale counts as equal.
        return mValue.equals( obj );
    }

    @Override
    public int hashCode()
    {
        return mValue.hashCode();
    }

    public int compareTo( EBigDecimal value )
    {
        return mValue.compareTo( value.CurrentValue() );
    }

    /**
     * The exact variants throw ArithmeticException on a non-zero fraction or an out-of-range
     * value: 5.0000 converts, while 5.5000 throws. longValue and intValue truncate instead.
     */
    public long longValueExact()
    {
        return mValue.longValueExact();
    }

    public long longValue()
    {
        return mValue.longValue();
    }

    public int intValue()
    {
        return mValue.intValue();
    }

    public int intValueExact()
    {
        return mValue.intValueExact();
    }
    
    // retorna um EBigDecimal correspondente à percentagem de "this" em value
    public EBigDecimal perc(EBigDecimal value)
    {
        // Computes value percent of this. First value is divided by 100 at value's scale, then the
        // result is multiplied by this, so the result keeps value's scale. For this = 200 and
        // value = 15: 15 / 100 = 0.15, and 0.15 × 200 = 30.
        EBigDecimal ret = value.divide(new EBigDecimal(100));
        ret = ret.multiply(this);
        
        return ret;
    }
    
    public void Arredonda(int casas)
    {
        // Passes 1 as the mode code to the two-argument overload.
        Arredonda(casas, 1);
    }
    
    public void Arredonda(int casas, int roundMode)
    {
        double d = this.mValue.doubleValue();
        // The rounding to casas places is done on the double by Funcoes.double_Arredonda; the
        // result is then stored back at the current scale and mode, so mScale itself does not
        // change.
        d = Funcoes.double_Arredonda(d,casas,roundMode);
        setValueAndScale(d, mScale, mRoundingMode);
    }

    public boolean maiorZero()  //verifica se é maior que 0
    {
        return mValue.compareTo( BigDecimal.ZERO ) > 0 ;
    }
    public boolean maiorIgualZero()  //verifica se é maior ou igual a 0
    {
        return mValue.compareTo( BigDecimal.ZERO ) >= 0 ;
    }

    public boolean menorZero()  //verifica se é menor que 0
    {
        return mValue.compareTo( BigDecimal.ZERO ) < 0 ;
    }
    public boolean menorIgualZero()  //verifica se é menor ou igual a 0
    {
        return mValue.compareTo( BigDecimal.ZERO ) <= 0 ;
    }

    public boolean igualZero()  //verifica se é igual a 0
    {
        return mValue.compareTo( BigDecimal.ZERO ) == 0 ;
    }
    /**
     * True for any non-zero value, whatever its scale.
     */
    public boolean difZero()  //verifica se é menor ou maior que 0
    {
        return mValue.compareTo( BigDecimal.ZERO ) < 0 || mValue.compareTo( BigDecimal.ZERO ) > 0 ;
    }
}
