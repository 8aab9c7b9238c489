/*
 * Provides a singleton converter reporting ReadablePeriod as its supported type; the inherited
 * toString shows it as Converter[org.joda.time.ReadablePeriod]. Everything else comes from
 * AbstractConverter, so no value is read from the object being converted.
 */
package converter;

import org.joda.time.convert.Converter;

/**
 * Converter that handles org.joda.time.ReadablePeriod.
 */
class ReadablePeriodConverter extends AbstractConverter
        implements Converter {

    /**
     * The singleton instance of the converter.
     */
    static final ReadablePeriodConverter INSTANCE = new ReadablePeriodConverter();

    //-----------------------------------------------------------------------
    /**
     * Restricted constructor.
     */
    protected ReadablePeriodConverter() {
        super();
    }

    //-----------------------------------------------------------------------
    @Override
    public Class<?> getSupportedType() {
        return org.joda.time.ReadablePeriod.class;
    }
}
