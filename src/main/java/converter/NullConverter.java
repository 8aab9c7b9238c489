package converter;

import org.joda.time.convert.Converter;

/**
 * Converter that handles null.
 * <p>
 * The conversion methods are those of AbstractConverter.
 */
class NullConverter extends AbstractConverter
        implements InstantConverter, Converter {

    /**
     * The singleton instance of the converter.
     */
    static final NullConverter INSTANCE = new NullConverter();

    //-----------------------------------------------------------------------
    /**
     * Restricted constructor.
     */
    protected NullConverter() {
        super();
    }

    //-----------------------------------------------------------------------
    /**
     * Gets the supported type, which is null.
     * @return null, representing null
     */
    @Override
    public Class<?> getSupportedType() {
        // By identity, null matches only a null lookup type. This converter therefore serves null
        // objects and is dropped for any other type.
        return null;
    }
}
