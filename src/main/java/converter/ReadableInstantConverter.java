package converter;

import org.joda.time.convert.Converter;
import org.joda.time.Chronology;
import org.joda.time.DateTimeUtils;

/**
 * Converter that handles org.joda.time.ReadableInstant.
 * <p>
 * This converter retrieves the millis and chronology from the object.
 */
class ReadableInstantConverter extends AbstractConverter
        implements InstantConverter, Converter {

    /**
     * The singleton instance of the converter.
     */
    static final ReadableInstantConverter INSTANCE = new ReadableInstantConverter();

    //-----------------------------------------------------------------------
    /**
     * Restricted constructor.
     */
    protected ReadableInstantConverter() {
        super();
    }

    //-----------------------------------------------------------------------
    /**
     * Gets the millis from the object.
     *
     * @param object  the object to convert, must not be null
     * @param chrono  the chronology to use, may be null
     * @return the millisecond value
     * @throws NullPointerException if the object is null
     */
    @Override
    public long getInstantMillis(Object object, Chronology chrono) {
        // Millis come from the object's getMillis(); chrono does not change them.
        return ((org.joda.time.ReadableInstant) object).getMillis();
    }

    /**
     * Gets the chronology, which uses the chronology from the object.
     * <p>
     * If the chronology is specified, it is returned unchanged.
     *
     * @param object  the object to convert, must not be null
     * @param chrono  the chronology to use, may be null
     * @return the chronology
     */
    @Override
    public Chronology getChronology(Object object, Chronology chrono) {
        // Only a null chrono falls back to the object's own getChronology(); a given chrono overrides it.
        if (chrono == null) {
            chrono = ((org.joda.time.ReadableInstant) object).getChronology();
            // If getChronology() yields null, this resolves it to ISO in the default zone, so this branch
            // never returns null.
            chrono = DateTimeUtils.getChronology(chrono);
        }
        return chrono;
    }

    @Override
    public Class<?> getSupportedType() {
        // Subtypes of ReadableInstant also select this converter unless a more specific one is in the set.
        return org.joda.time.ReadableInstant.class;
    }
}
