package converter;

import org.joda.time.convert.Converter;
import java.util.Date;

import org.joda.time.Chronology;

/**
 * Converter that handles java.util.Date.
 */
final class DateConverter extends AbstractConverter
        implements InstantConverter, Converter {

    /**
     * The singleton instance of the converter.
     */
    static final DateConverter INSTANCE = new DateConverter();

    //-----------------------------------------------------------------------
    /**
     * Restricted constructor.
     */
    protected DateConverter() {
        super();
    }

    //-----------------------------------------------------------------------
    /**
     * Gets the millis, which is the Date millis value.
     *
     * @param object  the Date to convert, must not be null
     * @param chrono  the chronology to use, may be null
     * @return the millisecond value
     * @throws NullPointerException if the object is null
     */
    @Override
    public long getInstantMillis(Object object, Chronology chrono) {
        // Chrono does not affect the result. A null object throws NullPointerException here.
        return ((Date) object).getTime();
    }

    @Override
    public Class<?> getSupportedType() {
        // Subclasses of Date, such as java.sql.Timestamp, also select this converter unless a more
        // specific one is in the set.
        return Date.class;
    }
}
