/*
 * Queues shell command lines and hands them to a transport, either as a script file that is run in
 * the background or line by line, and can relay the transport's replies to a callback on a
 * separate thread. Callers get the shared instance, call addCommand one or more times, then
 * asyncExec or syncExec, and may set a callback and call waitResponse to receive output. The
 * command list is guarded by its own lock and the transport by locking on itself. Each exec clears
 * the list and starts a thread that disconnects the transport. Script files are kept in a list and
 * deleted when the object is finalized.
 */
package galdevio.nac;

import android.content.Context;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import galdevio.AppDirs;
import galdevio.DebugFlag;
import galdevio.NacFiles;
import galdevio.NacTransport;
import galdevio.Transport;

/**
 * The constructor is private, so instances come only from getNacShellCommandInstance, which keeps
 * one per process.
 */
public final class NacShellCommand
{
    /** The debug logging. */
    private static final boolean debugLogging = DebugFlag.isEnabled();
    /** The transport. */
    private Transport transport = null;
    /** The commands. */
    private ArrayList< String > commands = new ArrayList< String >();
    /** The response callback. */
    private ShellCommandResponse responseCallback = null;
    /** The temp files. */
    private ArrayList< File > tempFiles = new ArrayList< File >();
    
    /**
     * Instantiates a new shell command.
     * 
     * @param connectedTransportArg
     *            the transport
     */
    private NacShellCommand( final Transport connectedTransportArg )
    {
        this.transport = connectedTransportArg;
    }
    
    /** Singleton */
    private static NacShellCommand instance = null;
    
    /**
     * Get Shell Command Instance.
     * 
     * @return the instance, or null if no client is available
     */
    public static NacShellCommand getNacShellCommandInstance( final Context contextArg )
    {
        // Locking on the class makes the null check and the creation one step, so two threads
        // calling at once cannot each build an instance.
        synchronized( NacShellCommand.class )
        {
            if( instance == null )
            {
                final NacTransport lNacTransport =
                        new NacTransport( contextArg );
                // When no client is available the instance stays null and null is returned; a
                // later call builds a new NacTransport and tries again.
                if( lNacTransport.isClientAvailable() == true )
                {
                    instance = new NacShellCommand( lNacTransport );
                }
            }
        } // Sync Block
        return instance;
    }
    
    @Override
    protected void finalize() throws Throwable
    {
        // Runs when the object is collected: it disconnects, then deletes every script file
        // recorded by writeScriptAndRun, and only logs a deletion that fails.
        releaseTransport();
        for( final File f : tempFiles )
        {
            if( f.delete() == false )
            {
                Log.w( "ShellCommand",
                        "Remove File Failed [" + f.getAbsolutePath() + "]" );
            }
        }
        tempFiles.clear();
        super.finalize();
    }
    
    /**
     * Each argument is followed by one space and the line ends with a newline, e.g.
     * addCommand("ls", "-l", "/data") stores "ls -l /data \n", while no arguments stores just
     * "\n"; returns this for chaining.
     */
    public NacShellCommand addCommand( final String ... commandArg )
    {
        final Iterator< String > lIt = Arrays.asList( commandArg ).iterator();
        final StringBuffer buff = new StringBuffer();
        while( lIt.hasNext() == true )
        {
            buff.append( lIt.next() );
            buff.append( ' ' );
        }
        buff.append( '\n' );
        // The writers iterate this list under the same lock, so a concurrent add cannot change it
        // during iteration.
        synchronized( commands )
        {
            commands.add( buff.toString() );
        }
        return this;
    }
    
    /**
     * The callback is read by waitResponse and by the relay; while it is null, waitResponse only
     * waits on this object.
     */
    public void setResponseCallBack( final ShellCommandResponse responseArg )
    {
        this.responseCallback = responseArg;
    }
    
    private void releaseTransport()
    {
        if( transport != null )
        {
            // Takes the same lock as the exec block, so a disconnect cannot run in the middle of
            // sending commands.
            synchronized( transport )
            {
                transport.disconnect();
            }
        }
    }
    
    public NacShellCommand syncExec() throws IOException
    {
        // waitResponse(0L) picks the long overload, giving exec id -1 and no time limit: with a
        // callback it blocks until the relay ends, without one it returns at once.
        asyncExec();
        waitResponse( 0L );
        return this;
    }
    
    public NacShellCommand asyncExec() throws IOException
    {
        // Uses -1 as the exec id.
        return asyncExec( -1 );
    }
    
    /**
     * Start this to be a non-blocking method.
     * 
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public NacShellCommand asyncExec( final int exeIdArg ) throws IOException
    {
        if( commands == null || transport == null )
        {
            // Returns null rather than this, so chained calls must check the result.
            return null;
        }
        synchronized( transport )
        {
            // The whole send sequence holds the transport lock so two execs cannot interleave
            // their lines on one transport.
            transport.beforeExec();
            // When the transport reports it is available, the batch goes into a script file
            // started by one line; otherwise each line is sent as is.
            if( transport.isAvailable() == true )
            {
                writeScriptAndRun( exeIdArg );
            }
            else
            {
                writeCommands( exeIdArg );
            }
            transport.close();
            transport.afterExec();
        }
        synchronized( commands )
        {
            // Clearing after sending lets the next addCommand calls start a new batch.
            commands.clear();
        }
        // The disconnect runs on its own thread so this method returns without waiting for it;
        // releaseTransport blocks on the transport lock.
        new Thread()
        {
            @Override
            public void run()
            {
                releaseTransport();
            }
        }
        .start();
        return this;
    }
    
    private void writeCommands( final int exeIdArg ) throws IOException
    {
        // Any queued line starting with "exit" suppresses the end marker, since the shell would
        // not reach a line placed after exit.
        boolean lIsExitCommandFound = false;
        String lCommand = null;
        synchronized( commands )
        {
            Iterator< String > lIt = this.commands.iterator();
            // Lock order is commands, then transport; asyncExec already holds the transport lock,
            // and Java locks are reentrant.
            synchronized( transport )
            {
                while( lIt.hasNext() )
                {
                    lCommand = lIt.next();
                    if( lCommand.startsWith( "exit" ) )
                        lIsExitCommandFound = true;
                        
                    transport.sendCommand( lCommand );
                }
                if( lIsExitCommandFound == false )
                {
                    transport.sendCommand( "echo \"SHELL COMMAND END\" \n" );
                }
            }
        }
    }
    
    /**
     * Returns null when creation fails instead of throwing, so the caller must check the result.
     */
    private File createTempFile( final String prefixArg,
            final String suffixArg, final File directoryArg )
    {
        File lResult = null;
        try
        {
            lResult =
                    File.createTempFile( prefixArg, suffixArg, directoryArg );
            // Permissions are set before anything is written, because the file is later run by its
            // path.
            NacFiles.setFilePermissions( lResult, true, true, false );
        }
        catch( final IOException lEx )
        {
            Log.e( "ShellCommand", "Create a temp file failed",
                    lEx );
        }
        return lResult;
    }
    
    /**
     * Write Shell Script and Run Script.
     * 
     * @param exeIdArg
     * @return this, or null if there are no commands or no transport
     * @throws IOException
     */
    private NacShellCommand writeScriptAndRun( final int exeIdArg )
            throws IOException
    {
        if( commands == null || transport == null )
        {
            return null;
        }
        final AppDirs lDirs = new AppDirs( transport.getContext() );
        // The file gets a name starting with "galdevio" and ending in ".cmds", made unique by
        // File.createTempFile, in the app's cache directory.
        final File lTempFile =
                createTempFile( "galdevio", ".cmds", lDirs.getCacheDirectory() );
        if( lTempFile == null )
        {
            // A missing file is turned back into an IOException for asyncExec's caller.
            throw new IOException( "Create a temp file failed" );
        }
                
        BufferedWriter lShellBW = null;
        try
        {
            // The charset is named so the bytes written do not depend on the platform default.
            lShellBW =
                    new BufferedWriter( new OutputStreamWriter(
                            new FileOutputStream( lTempFile ), "UTF-8" ) );
            boolean lIsExitCommandFound = false;
            synchronized( commands )
            {
                final Iterator< String > lIt = this.commands.iterator();
                String lCommand = null;
                while( lIt.hasNext() )
                {
                    lCommand = lIt.next();
                    if( lCommand.startsWith( "exit" ) )
                        lIsExitCommandFound = true;
                    lShellBW.write( lCommand );
                    if( debugLogging == true )
                        Log.i( "ShellCommand", "=> " + lCommand );
                }
                // Same end-marker rule as writeCommands, applied to the script's last line.
                if( lIsExitCommandFound == false )
                {
                    lShellBW.write( "echo \"SHELL COMMAND END\" \n" );
                }
            } // Sync Commands
        } // Try
        finally
        {
            if( lShellBW != null )
            {
                // The nested finally makes close run even if flush throws.
                try
                {
                    lShellBW.flush();
                }
                finally
                {
                    lShellBW.close();
                }
            }
        } // Finally
        synchronized( transport )
        {
            // The trailing "&" starts the script in the background, so this line returns to the
            // shell at once while the script runs.
            transport.sendCommand( lTempFile.getAbsolutePath() + " & \n" );
        }
        // The file is kept until finalize rather than deleted here, since the background shell may
        // still be reading it.
        tempFiles.add( lTempFile );
        return this;
    }
    
    public void waitResponse()
    {
        // -1 is an int, so this reaches waitResponse(int) and thus the 500 ms default limit.
        waitResponse( -1 );
    }
    
    public void waitResponse( final long maxWaitTimeArg )
    {
        // Uses exec id -1 with the given limit.
        waitResponse( -1, maxWaitTimeArg );
    }
    
    /**
     * Wait Response.
     */
    public void waitResponse( final int exeIdArg )
    {
        // Default limit of 500 milliseconds.
        waitResponse( exeIdArg, 500L );
    }
    
    /**
     * Wait Response with Max Wait Time.
     * 
     * @param maxWaitTimeArg
     *            Max Waiting Time (MilliSecond)
     */
    public void waitResponse( final int exeIdArg, final long maxWaitTimeArg )
    {
        // Without a callback there is no relay to wait for: a time of zero or less returns at once,
        // and a positive time waits that long on this object. An interrupt ends the wait and is
        // kept set on the thread.
        if( responseCallback == null )
        {
            if( maxWaitTimeArg <= 0 )
                return;
            synchronized( this )
            {
                while( true )
                {
                    try
                    {
                        // Returns after the time passes or earlier if another thread calls notify
                        // on this object; the loop always ends after one pass.
                        this.wait( maxWaitTimeArg );
                        break;
                    }
                    catch( final InterruptedException lEx )
                    {
                        Thread.currentThread().interrupt();
                        break;
                    }
                } // Loop
            }
            return;
        }
        // A new relay thread is started on each call, and each one reads from the shared
        // transport.
        final Thread lThread =
                new Thread( new ResponseRelay( this, exeIdArg ) );
        // Being a daemon, a relay still polling after a timeout does not keep the process alive.
        lThread.setDaemon( true );
        lThread.setName( responseCallback.getClass().getName() + "_Relay" );
        lThread.start();
        // Yielding only gives the relay a chance to start first; it does not guarantee it.
        Thread.yield();
        final long lEnterTime = System.currentTimeMillis();
        while( true )
        {
            try
            {
                // Zero joins with no limit; a positive value limits the join, and after it expires
                // the relay keeps running, so callbacks can still arrive after this method
                // returns.
                if( maxWaitTimeArg == 0 )
                {
                    lThread.join();
                }
                else
                {
                    lThread.join( maxWaitTimeArg );
                }
                if( debugLogging == true )
                    Log.i( "ShellCommand",
                            "===> ShellCommand returned from Wait Response." );
                break;
            }
            catch( final InterruptedException e )
            {
                Thread.currentThread().interrupt();
                break;
            }
        } // Loop
        // Elapsed time is compared to the limit, e.g. a 500 ms limit reached after 502 ms logs a
        // timeout, while a relay that ends after 480 ms does not.
        if( maxWaitTimeArg > 0 )
        {
            final long lOutTime = System.currentTimeMillis() - lEnterTime;
            if( debugLogging == true && lOutTime >= maxWaitTimeArg )
            {
                Log.i(
                        "ShellCommand",
                        "Waiting for " + maxWaitTimeArg + " MilliSeconds"
                                + " => Wait Response Time out! escapeTimeMillis = "
                                + lOutTime + " MilliSeconds" );
            }
        } // Check Wait Time Out
    }
    
    /** Command Response Notifier */
    public interface ShellCommandResponse
    {
        /**
         * Notify the response stream started.
         * 
         * @param exeIdArg
         *            Execution Id
         */
        public void onShellCommandResponseStarted( final int exeIdArg );
        
        /**
         * Callback to Delivery the response
         * 
         * @param exeIdArg
         *            Execution Id
         * @param responseArg
         *            the response reply string from Transport
         */
        public void onShellCommandResponse( final int exeIdArg,
                String responseArg );
        
        /**
         * Notify the response stream finished.
         * 
         * @param exeIdArg
         *            Execution Id
         */
        public void onShellCommandResponseFinished( final int exeIdArg );
    }
    
    /**
     * Delivery Reply
     * 
     * @param replyArg
     */
    private void deliverReply( final int exeIdArg, final String replyArg )
    {
        // Each notify helper does nothing without a callback, so the relay can call them
        // unconditionally.
        if( responseCallback == null )
            return;
        responseCallback.onShellCommandResponse( exeIdArg, replyArg );
    }
    
    private void notifyResponseStarted( final int exeIdArg )
    {
        if( responseCallback == null )
            return;
        responseCallback.onShellCommandResponseStarted( exeIdArg );
    }
    
    private void notifyResponseFinished( final int exeIdArg )
    {
        if( responseCallback == null )
            return;
        responseCallback.onShellCommandResponseFinished( exeIdArg );
    }
    
    /**
     * As an inner class it reads the outer responseCallback and transport directly, while the
     * notices go through owner, the instance passed in by waitResponse.
     */
    private class ResponseRelay implements Runnable
    {
        private NacShellCommand owner;
        private int exeId;
        
        public ResponseRelay( final NacShellCommand ownerArg,
                final int exeIdArg )
        {
            owner = ownerArg;
            exeId = exeIdArg;
        }
        
        @Override
        public void run()
        {
            // Checked once at start; a callback set later is not picked up by this relay.
            if( responseCallback == null || transport == null
                    || owner == null )
            {
                return;
            }
            try
            {
                while( true )
                {
                    // A null reply means nothing is ready; the loop retries with only a yield, so
                    // it keeps polling until data arrives.
                    final String reply = transport.readResponse();
                    if( reply == null )
                    {
                        Thread.yield();
                        continue;
                    }
                    else if( reply.endsWith( "Started" ) == true )
                    {
                        if( debugLogging == true )
                            Log.i( "ShellCommand",
                                    "====> Response Reply Started" );
                        owner.notifyResponseStarted( exeId );
                        continue;
                    }
                    else if( reply.endsWith( "Finished" ) == true )
                    {
                        if( debugLogging == true )
                            Log.i( "ShellCommand",
                                    "====> Response Reply Finished" );
                        owner.notifyResponseFinished( exeId );
                        // Leaving the loop ends the thread, which lets the join in waitResponse
                        // return.
                        break;
                    }
                    else
                    {
                        owner.deliverReply( exeId, reply );
                    }
                } // Loop
            }
            catch( final IOException e )
            {
                // An IOException ends the relay, and the finished notice tells the caller so.
                e.printStackTrace();
                owner.notifyResponseFinished( exeId );
            }
            finally
            {
                // Dropping the reference means the finished runnable no longer holds the command
                // instance.
                owner = null;
                if( debugLogging == true )
                    Log.i( "ShellCommand",
                            "====> ResponseCallback > End" );
            }
        }
    }
}
