package galdevio;

import android.content.Context;

import java.io.File;

/**
 * The app's own directories.
 */
public final class AppDirs
{
    /** The context. */
    private final Context context;
    
    public AppDirs( final Context contextArg )
    {
        this.context = contextArg;
    }
    
    /** The app cache directory. */
    public File getCacheDirectory()
    {
        return context.getCacheDir();
    }
}
