/*
 * Supplies a singleton converter keyed to ReadablePartial for ConverterSet's type matching, where
 * an exact type match wins before subtype checks. All conversion behaviour is inherited from
 * AbstractConverter, which reads nothing from the converted object.
 */
package converter;

import org.joda.time.convert.Converter;

/**
 * Converter that handles org.joda.time.ReadablePartial.
 */
class ReadablePartialConverter extends AbstractConverter
        implements Converter {

    /**
     * The singleton instance of the converter.
     */
    static final ReadablePartialConverter INSTANCE = new ReadablePartialConverter();

    //-----------------------------------------------------------------------
    /**
     * Restricted constructor.
     */
    protected ReadablePartialConverter() {
        super();
    }

    //-----------------------------------------------------------------------
    @Override
    public Class<?> getSupportedType() {
        return org.joda.time.ReadablePartial.class;
    }
}
