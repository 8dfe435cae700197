package xmlreader;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The namespaces a reader knows: the default namespace of the part, whose names map to tokens
 * by their local name, and prefixed namespaces, whose names map to tokens named prefix_local
 * (for example r:id to r_id).
 */
public class ReadContext
{
    public static final String XML_NAMESPACE = "http://www.w3.org/XML/1998/namespace";

    public ReadContext(final String defaultNamespace)
    {
        this.defaultNamespace = defaultNamespace;
        prefixes.put(XML_NAMESPACE, "xml");
    }

    /** Adds a prefix for a namespace URI. */
    public void add(final String prefix, final String namespaceUri)
    {
        prefixes.put(namespaceUri, prefix);
    }

    public String getDefaultNamespace()
    {
        return defaultNamespace;
    }

    /** The prefix registered for a namespace URI, or null. */
    public String getPrefix(final String namespaceUri)
    {
        return (String)prefixes.get(namespaceUri);
    }

    /**
     * A context holding this one's namespaces and those of the other one. The other's default
     * namespace wins when it has one. A null context yields this one.
     */
    public ReadContext merge(final ReadContext other)
    {
        if (other == null) {
            return this;
        }
        final ReadContext merged = new ReadContext(
            other.defaultNamespace != null ? other.defaultNamespace : defaultNamespace);
        merged.prefixes.putAll(prefixes);
        merged.prefixes.putAll(other.prefixes);
        return merged;
    }

    private final String defaultNamespace;
    private final Map prefixes = new LinkedHashMap();
}
