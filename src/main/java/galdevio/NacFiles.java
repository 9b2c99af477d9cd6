package galdevio;

import java.io.File;

/**
 * File helpers.
 */
public final class NacFiles
{
    private NacFiles()
    {
    }
    
    /**
     * Sets whether the file can be read and executed, by its owner alone or by everybody.
     */
    public static void setFilePermissions( final File fileArg,
            final boolean readableArg, final boolean executableArg,
            final boolean ownerOnlyArg )
    {
        fileArg.setReadable( readableArg, ownerOnlyArg );
        fileArg.setExecutable( executableArg, ownerOnlyArg );
    }
}
