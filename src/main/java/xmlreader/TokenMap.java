package xmlreader;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps a qualified XML name to a constant of an enum. A name in the default namespace, or an
 * attribute with no namespace, maps by its local name; a name in a prefixed namespace maps by
 * prefix_local. Names that match no constant map to null.
 */
public class TokenMap
{
    public TokenMap(final Class tokenClass, final ReadContext context, final boolean attributes)
    {
        this.context = context;
        this.attributes = attributes;
        if (tokenClass != null) {
            final Object[] constants = tokenClass.getEnumConstants();
            for (int i = 0; i < constants.length; i++) {
                final Enum constant = (Enum)constants[i];
                tokens.put(constant.name(), constant);
            }
        }
    }

    public Enum getToken(final String namespaceUri, final String localName)
    {
        final String name;
        if (namespaceUri == null || namespaceUri.length() == 0) {
            // Only attributes may lack a namespace; an element then belongs to no known part.
            if (!attributes && context != null && context.getDefaultNamespace() != null
                && context.getDefaultNamespace().length() > 0) {
                return null;
            }
            name = localName;
        }
        else if (context != null && namespaceUri.equals(context.getDefaultNamespace())) {
            name = localName;
        }
        else {
            final String prefix = context == null ? null : context.getPrefix(namespaceUri);
            if (prefix == null) {
                return null;
            }
            name = prefix + "_" + localName;
        }
        return (Enum)tokens.get(name);
    }

    private final ReadContext context;
    private final boolean attributes;
    private final Map tokens = new HashMap();
}
