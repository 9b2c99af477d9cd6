package galdevio;

/**
 * Whether debug logging is on: off unless the system property "galdevio.debug" is "true".
 */
public final class DebugFlag
{
    private DebugFlag()
    {
    }
    
    public static boolean isEnabled()
    {
        return Boolean.getBoolean( "galdevio.debug" );
    }
}
