package converter;

import org.joda.time.convert.Converter;
import org.joda.time.Chronology;

/**
 * Converter that handles java.lang.String.
 */
class StringConverter extends AbstractConverter
        implements InstantConverter, Converter {

    /**
     * The singleton instance of the converter.
     */
    static final StringConverter INSTANCE = new StringConverter();

    //-----------------------------------------------------------------------
    /**
     * Restricted constructor.
     */
    protected StringConverter() {
        super();
    }

    //-----------------------------------------------------------------------
    /**
     * Gets the millis, which is the parsed string value.
     *
     * @param object  the String to convert, must not be null
     * @param chrono  the chronology to use, may be null
     * @return the millisecond value
     */
    @Override
    public long getInstantMillis(Object object, Chronology chrono) {
        String str = (String) object;
        // Unlike the other instant converters, chrono is passed into the parse through withChronology(), so it
        // can affect the result.
        return org.joda.time.format.ISODateTimeFormat.dateTimeParser().withChronology(chrono).parseMillis(str);
    }

    @Override
    public Class<?> getSupportedType() {
        // getChronology is inherited, so the chronology never comes from the string's content.
        return String.class;
    }

}
