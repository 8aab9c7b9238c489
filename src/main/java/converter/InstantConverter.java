package converter;

import org.joda.time.convert.Converter;
import org.joda.time.Chronology;

/**
 * Converts an Object into the millis and chronology of an instant.
 */
public interface InstantConverter extends Converter {

    /**
     * Extracts the millis from the object of this converter.
     * 
     * @param object  the object to convert
     * @param chrono  the chronology to use
     * @return the millisecond instant
     */
    long getInstantMillis(Object object, Chronology chrono);

    /**
     * Extracts the chronology from the object of this converter.
     * 
     * @param object  the object to convert
     * @param chrono  the chronology to use, which may be null
     * @return the chronology
     */
    Chronology getChronology(Object object, Chronology chrono);

}
