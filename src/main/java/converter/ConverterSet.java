package converter;

import org.joda.time.convert.Converter;

/**
 * Set of converters from which the best match for a type is selected.
 * <p>
 * Lookups are cached; the cache array is replaced rather than changed in place,
 * so concurrent lookups at worst repeat the selection work.
 */
class ConverterSet {

    /** The converters in this set. */
    private final Converter[] converters;
    /** Cache of converters already selected by type. */
    private CacheEntry[] cache;

    /**
     * Constructor.
     * 
     * @param converters  the converters to use
     */
    ConverterSet(Converter[] converters) {
        this.converters = converters;
        // Length must stay a power of two, since lookups use length - 1 as a hash mask.
        cache = new CacheEntry[16];  // a power of two
    }

    //-----------------------------------------------------------------------
    /**
     * Selects the best converter given a list of converters.
     * 
     * @param set  the set to select from
     * @param type  the type to match the converter to
     * @return the best converter for the type, null if none matches
     * @throws IllegalStateException if no single best converter remains
     */
    private static Converter selectConverter(ConverterSet set, Class<?> type) {
        Converter[] converters = set.converters;
        int length = converters.length;
        // Scans from the end, so removing index i leaves every index still to visit unchanged.
        for (int i = length; --i >= 0;) {
            Converter converter = converters[i];
            Class<?> cls = converter.getSupportedType();
            // Identity on Class: a null lookup type exactly matches a converter whose supported
            // type is null.
            if (cls == type) {
                // exact match
                return converter;
            }
            
            // For a non-null type, converters with a null or unrelated supported type are dropped.
            // For a null type nothing is dropped, and the null check below returns null.
            if (cls == null || (type != null && cls.isAssignableFrom(type) == false)) {
                // does not handle this type, remove it
                ConverterSet setSafe = set.withoutIndex(i, null);
                converters = setSafe.converters;
                length = converters.length;
                set = setSafe;
                continue;
            }
        }
        
        // A null type reaching here means no converter supports null.
        if (type == null || length == 0) {
            return null;
        }
        
        if (length == 1) {
            return converters[0];
        }
        
        // remove converters whose type is a supertype of another remaining converter's type
        for (int i = length; --i >= 0;) {
            Class<?> cls = converters[i].getSupportedType();
            for (int j = length; --j >= 0;) {
                // Supported types are non-null here, because null ones were removed for a non-null
                // type.
                if (j != i && converters[j].getSupportedType().isAssignableFrom(cls)) {
                    ConverterSet setSafe = set.withoutIndex(j, null);
                    converters = setSafe.converters;
                    length = converters.length;
                    set = setSafe;
                    // Indices shift after a removal, so the outer scan resets to the new last
                    // index.
                    i = length - 1;
                }
            }
        }
        
        if (length == 1) {
            return converters[0];
        }
        
        // Reached when unrelated matches remain, such as two interfaces the type implements. No
        // priority decides between them.
        StringBuilder buf = new StringBuilder();
        buf.append("Unable to find best converter for type \"");
        buf.append(type.getName());
        buf.append("\" from remaining set: ");
        for (Converter converter : converters) {
            Class<?> cls = converter.getSupportedType();
            buf.append(converter.getClass().getName());
            buf.append('[');
            buf.append(cls == null ? null : cls.getName());
            buf.append("], ");
        }
        
        throw new IllegalStateException(buf.toString());
    }
    
    /**
     * Copies this set and removes the specified indexed converter.
     * 
     * @param index  the index of the converter to remove
     * @param removed  if not null, receives the removed converter at index 0
     * @return the new set
     * @throws IndexOutOfBoundsException if the index is too large
     */
    ConverterSet withoutIndex(int index, Converter[] removed) {
        Converter[] converters = this.converters;
        int oldLength = converters.length;
        if (index >= oldLength) {
            throw new IndexOutOfBoundsException();
        }
        // If given, removed needs room for at least one element.
        if(removed!=null)  removed[0] = converters[index];
        
        Converter[] copy = new Converter[oldLength - 1];
        for (int i = 0, j = 0; i < oldLength; i++) {
            if (i != index) {
                copy[j++] = converters[i];
            }
        }
        // The copy starts with an empty cache of its own.
        return new ConverterSet(copy);
    }
    
    //-----------------------------------------------------------------------
    /**
     * Selects the best converter given a particular class.
     *
     * @param type  the type to find a matching converter for
     * @return the best matching converter, null if none matching
     */
    Converter getConverter(Class<?> type) {
        // work on a local reference, the cache may be replaced by other threads
        CacheEntry[] cache = this.cache;
        int mask = cache.length - 1;
        // A null type always starts probing at slot 0.
        int index = (type == null ? 0 : (type.hashCode() & mask));
        // Linear probing. It ends because the cache always keeps at least one null slot.
        while (true) {
            CacheEntry entry = cache[index];
            if (entry == null) {  // not in cache
                break;
            }
            
            if (entry.type == type) {  // found type
                // A cached null converter is returned as is, so types with no match are remembered
                // too. Thrown exceptions are not cached.
                return entry.converter;
            }
            
            if (++index > mask) {
                index = 0;
            }
        }
        
        // Two threads may select the same type at once. The later write to the cache field wins,
        // and the lost entry is simply selected again.
        Converter converter = selectConverter(this, type);
        CacheEntry entry = new CacheEntry(type, converter);
        // update a copy of the cache, using the free slot found above
        CacheEntry[] newCache = cache.clone();
        // index is the free slot where the probe loop stopped.
        newCache[index] = entry;
        
        // Published as is only while a free slot remains; a full table would make the probe loop
        // run forever on a miss.
        for (int i = 0; i < newCache.length; i++) {
            if (newCache[i] == null) {
                this.cache = newCache;  // update cache field
                return converter;
            }
        }
        
        // cache full, create one twice as large and repopulate
        int grownLength = newCache.length << 1;
        CacheEntry[] grownCache = new CacheEntry[grownLength];
        for (int i = 0; i < newCache.length; i++) {
            // Every slot is filled at this point, so entry is never null.
            entry = newCache[i];
            // Rehash with the wider mask: a hash code of 21 sits in slot 5 of 16 but in slot 21 of
            // 32.
            int slot = (entry.type == null ? 0 : (entry.type.hashCode() & (grownLength - 1)));
            while (true) {
                if (grownCache[slot] == null) {
                    grownCache[slot] = entry;
                    break;
                }
                if (++slot >= grownLength) {
                    slot = 0;
                }
            }
        }
        this.cache = grownCache;  // update cache field
        
        return converter;
    }
    
    
    /**
     * Gets the size of the set of converters.
     * 
     * @return the size
     */
    int size() {
        return converters.length;
    }
    

    // Helper classes
    //-----------------------------------------------------------------------
    /**
     * Entry stored in the cache.
     */
    static class CacheEntry {
        final Class<?> type;
        final Converter converter;
        CacheEntry(Class<?> type, Converter converter) {
            this.type = type;
            this.converter = converter;
        }
    }

}
