package galdevio;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A Transport whose client is the shell program "sh" on the PATH, run as a child process with its
 * error output merged into its output. Each batch gets a shell of its own; the replies of each
 * shell are kept in order until read.
 */
public final class NacTransport implements Transport
{
    /** The line NacShellCommand sends to mark the end of a batch. */
    private static final String END_MARKER = "SHELL COMMAND END";
    /** The context. */
    private final Context context;
    /** The input of the current batch's shell, or null once it is closed. */
    private Writer shellInput = null;
    /** The replies of each shell not yet read to its end, oldest first. */
    private final ArrayDeque< BlockingQueue< String > > replies =
            new ArrayDeque< BlockingQueue< String > >();
    /** Whether the first shell could be started. */
    private final boolean clientAvailable;
    
    public NacTransport( final Context contextArg )
    {
        this.context = contextArg;
        try
        {
            startShell();
        }
        catch( final IOException lEx )
        {
            Log.e( "NacTransport", "Starting sh failed", lEx );
        }
        clientAvailable = shellInput != null;
    }
    
    /** Whether a shell could be started. */
    public boolean isClientAvailable()
    {
        return clientAvailable;
    }
    
    @Override
    public Context getContext()
    {
        return context;
    }
    
    @Override
    public boolean isAvailable()
    {
        final File lDir = new AppDirs( context ).getCacheDirectory();
        return lDir != null && lDir.isDirectory() && lDir.canWrite();
    }
    
    @Override
    public synchronized void beforeExec() throws IOException
    {
        if( shellInput == null )
        {
            startShell();
        }
    }
    
    /** Buffers the line: close sends the batch at once, so no line meets a shell ended by exit. */
    @Override
    public synchronized void sendCommand( final String commandArg )
            throws IOException
    {
        shellInput.write( commandArg );
    }
    
    /**
     * Ends the batch's input after a "wait", so that the shell ends only when its background jobs
     * have: its output is lost once it ends.
     */
    @Override
    public synchronized void close() throws IOException
    {
        if( shellInput != null )
        {
            final Writer lInput = shellInput;
            shellInput = null;
            lInput.write( "wait\n" );
            lInput.close();
        }
    }
    
    /** Nothing is left to do: close has ended the batch's input. */
    @Override
    public void afterExec()
    {
    }
    
    /** Ends the input of a shell still open; its replies stay to be read. */
    @Override
    public synchronized void disconnect()
    {
        try
        {
            close();
        }
        catch( final IOException lEx )
        {
            Log.w( "NacTransport", "Closing the shell input failed", lEx );
        }
    }
    
    @Override
    public String readResponse() throws IOException
    {
        synchronized( replies )
        {
            final BlockingQueue< String > lReplies = replies.peek();
            final String lReply = lReplies == null ? null : lReplies.poll();
            if( lReply != null && lReply.endsWith( "Finished" ) == true )
            {
                replies.remove();
            }
            return lReply;
        }
    }
    
    /** Starts a shell and a thread that queues its output lines as replies. */
    private void startShell() throws IOException
    {
        final Process lShell =
                new ProcessBuilder( "sh" ).redirectErrorStream( true ).start();
        shellInput = new BufferedWriter(
                new OutputStreamWriter( lShell.getOutputStream(), "UTF-8" ) );
        final BlockingQueue< String > lReplies =
                new LinkedBlockingQueue< String >();
        lReplies.add( "Shell Started" );
        synchronized( replies )
        {
            replies.add( lReplies );
        }
        final Thread lReader = new Thread()
        {
            @Override
            public void run()
            {
                try( final BufferedReader lOutput = new BufferedReader(
                        new InputStreamReader( lShell.getInputStream(), "UTF-8" ) ) )
                {
                    String lLine;
                    while( ( lLine = lOutput.readLine() ) != null
                            && lLine.equals( END_MARKER ) == false )
                    {
                        lReplies.add( lLine );
                    }
                }
                catch( final IOException lEx )
                {
                    Log.w( "NacTransport", "Reading the shell output failed", lEx );
                }
                lReplies.add( "Shell Finished" );
            }
        };
        // A daemon thread, so a shell left idle does not keep the process alive.
        lReader.setDaemon( true );
        lReader.start();
    }
}
