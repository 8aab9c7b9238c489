/*
 * Names ReadableDuration as the supported type of a singleton converter, so ConverterSet can match
 * it and its subtypes. It overrides nothing else: AbstractConverter's getInstantMillis ignores the
 * object and returns the current time.
 */
package converter;

import org.joda.time.convert.Converter;

/**
 * Converter that handles org.joda.time.ReadableDuration.
 */
class ReadableDurationConverter extends AbstractConverter
        implements Converter {

    /**
     * The singleton instance of the converter.
     */
    static final ReadableDurationConverter INSTANCE = new ReadableDurationConverter();

    //-----------------------------------------------------------------------
    /**
     * Restricted constructor.
     */
    protected ReadableDurationConverter() {
        super();
    }

    //-----------------------------------------------------------------------
    @Override
    public Class<?> getSupportedType() {
        return org.joda.time.ReadableDuration.class;
    }
}
