package converter;

import org.joda.time.convert.Converter;
import org.joda.time.Chronology;

/**
 * Converter that handles java.lang.Long.
 */
class LongConverter extends AbstractConverter
        implements InstantConverter, Converter {

    /**
     * The singleton instance of the converter.
     */
    static final LongConverter INSTANCE = new LongConverter();

    //-----------------------------------------------------------------------
    /**
     * Restricted constructor.
     */
    protected LongConverter() {
        super();
    }

    //-----------------------------------------------------------------------
    /**
     * Gets the millis, which is the Long value.
     *
     * @param object  the Long to convert, must not be null
     * @param chrono  the chronology to use, may be null
     * @return the millisecond value
     * @throws NullPointerException if the object is null
     */
    @Override
    public long getInstantMillis(Object object, Chronology chrono) {
        // The Long is taken as epoch millis as is. Chrono is ignored, and unboxing null throws
        // NullPointerException.
        return ((Long) object).longValue();
    }

    @Override
    public Class<?> getSupportedType() {
        // Matches only Long and its assignables: an Integer is not assignable to Long, so it never
        // selects this converter.
        return Long.class;
    }
}
