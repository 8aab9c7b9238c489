package converter;

import org.joda.time.convert.Converter;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.joda.time.Chronology;
import org.joda.time.DateTimeZone;
import org.joda.time.chrono.BuddhistChronology;
import org.joda.time.chrono.GJChronology;
import org.joda.time.chrono.GregorianChronology;
import org.joda.time.chrono.ISOChronology;
import org.joda.time.chrono.JulianChronology;

/**
 * Converter that handles java.util.Calendar.
 */
final class CalendarConverter extends AbstractConverter
        implements InstantConverter, Converter {

    /**
     * The singleton instance of the converter.
     */
    static final CalendarConverter INSTANCE = new CalendarConverter();

    //-----------------------------------------------------------------------
    /**
     * Restricted constructor.
     */
    protected CalendarConverter() {
        super();
    }

    //-----------------------------------------------------------------------
    /**
     * Gets the millis, which is the Calendar date-time value.
     *
     * @param object  the Calendar to convert, must not be null
     * @param chrono  the chronology to use, may be null
     * @return the millisecond value
     * @throws NullPointerException if the object is null
     */
    @Override
    public long getInstantMillis(Object object, Chronology chrono) {
        // Chrono does not affect the millis, which come straight from the calendar. A null object
        // throws NullPointerException here.
        return ((Calendar) object).getTime().getTime();
    }

    /**
     * Gets the chronology, which is based on the calendar type and time zone.
     * <p>
     * If the chronology is specified, it is returned unchanged.
     *
     * @param object  the Calendar to convert, must not be null
     * @param chrono  the chronology to use, null means retrieve from object
     * @return the chronology
     */
    @Override
    public Chronology getChronology(Object object, Chronology chrono) {
        // A caller-supplied chrono wins outright, so the calendar's zone and type are then never
        // read.
        if (chrono != null) {
            return chrono;
        }
        Calendar calendar = (Calendar) object;
        DateTimeZone zone = null;
        try {
            // forTimeZone throws IllegalArgumentException for zones it cannot map. The catch keeps
            // conversion going in the default zone instead of failing.
            zone = DateTimeZone.forTimeZone(calendar.getTimeZone());
        } catch (IllegalArgumentException ex) {
            // zone not supported, fall back to the default zone
            zone = DateTimeZone.getDefault();
        }
        return selectChronology(calendar, zone);
    }

    @Override
    public Class<?> getSupportedType() {
        return Calendar.class;
    }

    /**
     * Selects the chronology given the calendar object and time zone.
     * <p>
     * A Buddhist calendar gives the Buddhist chronology; a GregorianCalendar gives
     * the Gregorian, Julian or GJ chronology depending on its cutover; anything else ISO.
     *
     * @param object  the object being converted
     * @param zone  the zone to use
     * @return the chronology
     */
    public Chronology selectChronology(Object object, DateTimeZone zone) {
        // Matched by class-name suffix, so any class named BuddhistCalendar in any package takes
        // this branch. It is tested first, so it wins even for a GregorianCalendar subclass.
        if (object.getClass().getName().endsWith(".BuddhistCalendar")) {
            return BuddhistChronology.getInstance(zone);
        } else if (object instanceof GregorianCalendar) {
            long cutover = ((GregorianCalendar) object).getGregorianChange().getTime();
            // A cutover at either extreme means one calendar system throughout: MIN_VALUE is
            // Gregorian for all time, MAX_VALUE is Julian for all time.
            if (cutover == Long.MIN_VALUE) {
                return GregorianChronology.getInstance(zone);
            } else if (cutover == Long.MAX_VALUE) {
                return JulianChronology.getInstance(zone);
            }
            // Any other cutover switches from Julian to Gregorian at that instant. The 4 is the
            // minimum number of days in the first week.
            return GJChronology.getInstance(zone, cutover, 4);
        } else {
            return ISOChronology.getInstance(zone);
        }
    }
}
