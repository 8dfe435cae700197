package stream;

import java.io.ObjectOutputStream;

/** A sink whose bytes go into an object stream as block data. */
public class ObjectOutputSink extends OutputStreamSink
{
    public ObjectOutputSink(final ObjectOutputStream out)
    {
        super(out);
    }
}
