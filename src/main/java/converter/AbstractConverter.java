package converter;

import org.joda.time.convert.Converter;
import org.joda.time.Chronology;
import org.joda.time.DateTimeUtils;

/**
 * Abstract implementation of a converter.
 * <p>
 * AbstractConverter holds no state.
 */
public abstract class AbstractConverter implements Converter {

    /**
     * Restricted constructor.
     */
    protected AbstractConverter() {
        super();
    }

    /**
     * Ignores the input object and returns the current time.
     * @param object  the object to convert
     * @param chrono  the chronology to use
     * @return the current time in milliseconds
     */
    public long getInstantMillis(final Object object, final Chronology chrono) {
        // Default for types with no instant of their own. The object and chrono are both ignored,
        // so each call reads the clock afresh.
        return DateTimeUtils.currentTimeMillis();
    }

    /**
     * Ignores the input object and returns the chronology resolved from the given one.
     * @param object  the object to convert
     * @param chrono  the chronology to use, may be null
     * @return the chronology resolved by DateTimeUtils
     */
    public Chronology getChronology(final Object object, final Chronology chrono) {
        // A null chrono resolves to ISO in the default zone; a non-null one is returned as given.
        return DateTimeUtils.getChronology(chrono);
    }

    //-----------------------------------------------------------------------
    /**
     * Returns a suitably informative string representation.
     * 
     * @return debugging string
     */
    @Override
    public String toString() {
        // The supported type can be null (see NullConverter), so it is checked before getName.
        return "Converter[" + (getSupportedType() == null ? "null" : getSupportedType().getName()) + "]";
    }

}
