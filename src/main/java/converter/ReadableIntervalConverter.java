/*
 * Gives a singleton converter whose only override, getSupportedType, reports ReadableInterval;
 * ConverterSet matches that type and its subtypes. It does not implement InstantConverter, and its
 * inherited getChronology ignores the object, resolving only the chrono argument.
 */
package converter;

import org.joda.time.convert.Converter;

/**
 * Converter that handles org.joda.time.ReadableInterval.
 */
class ReadableIntervalConverter extends AbstractConverter
        implements Converter {

    /**
     * The singleton instance of the converter.
     */
    static final ReadableIntervalConverter INSTANCE = new ReadableIntervalConverter();

    //-----------------------------------------------------------------------
    /**
     * Restricted constructor.
     */
    protected ReadableIntervalConverter() {
        super();
    }

    //-----------------------------------------------------------------------
    @Override
    public Class<?> getSupportedType() {
        return org.joda.time.ReadableInterval.class;
    }
}
