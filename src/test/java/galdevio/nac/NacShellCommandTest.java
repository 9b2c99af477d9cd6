/*
 * Runs real shell batches through the shared NacShellCommand under Robolectric. Before each test
 * the singleton is reset by reflection. Commands are queued with addCommand and run with syncExec
 * or asyncExec. Each test then checks the notices and replies that the recorder appends to events,
 * or the script files left in the app cache directory. The list is synchronized, so adds and reads
 * made from different threads are serialized.
 */
package galdevio.nac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs batches through the shell by way of the shared NacShellCommand, as a caller would.
 */
@RunWith( RobolectricTestRunner.class )
public class NacShellCommandTest
{
    /** Records each notice and reply in order. */
    private final List< String > events =
            Collections.synchronizedList( new ArrayList< String >() );
    
    /**
     * Turns each callback into one event, "started", the reply text itself or "finished", and
     * ignores the execution id, so tests compare plain ordered strings.
     */
    private final NacShellCommand.ShellCommandResponse recorder =
            new NacShellCommand.ShellCommandResponse()
            {
                @Override
                public void onShellCommandResponseStarted( final int exeIdArg )
                {
                    events.add( "started" );
                }
                
                @Override
                public void onShellCommandResponse( final int exeIdArg,
                        final String responseArg )
                {
                    events.add( responseArg );
                }
                
                @Override
                public void onShellCommandResponseFinished( final int exeIdArg )
                {
                    events.add( "finished" );
                }
            };
    
    /** Each test gets a fresh singleton, so that no earlier batch's replies reach it. */
    @Before
    public void clearInstance() throws Exception
    {
        // The name "instance" must match the static field as declared; if it is renamed,
        // getDeclaredField throws NoSuchFieldException and every test fails in setup.
        final Field lField = NacShellCommand.class.getDeclaredField( "instance" );
        lField.setAccessible( true );
        // A null target is used because the field is static.
        lField.set( null, null );
    }
    
    private static NacShellCommand shell( final Context contextArg )
    {
        final NacShellCommand lShell =
                NacShellCommand.getNacShellCommandInstance( contextArg );
        assertNotNull( lShell );
        return lShell;
    }
    
    /**
     * Counts only files ending in ".cmds" in the application's cache directory, the scripts
     * written for batches.
     */
    private static File[] scripts()
    {
        return RuntimeEnvironment.getApplication().getCacheDir().listFiles(
                ( lDir, lName ) -> lName.endsWith( ".cmds" ) );
    }
    
    @Test
    public void givesTheSameInstanceAgain()
    {
        final Context lApp = RuntimeEnvironment.getApplication();
        // assertSame checks that both calls return one object, not two equal ones.
        assertSame( shell( lApp ), shell( lApp ) );
    }
    
    @Test
    public void runsABatchAsAScriptInTheCacheDirectory() throws Exception
    {
        final NacShellCommand lShell = shell( RuntimeEnvironment.getApplication() );
        lShell.setResponseCallBack( recorder );
        // The script outlasts the shell's input, and its output must still come back. Its end
        // finishes the batch, though a job that it leaves in the background still runs.
        final long lStart = System.currentTimeMillis();
        lShell.addCommand( "sleep 1" ).addCommand( "echo", "a", "b" )
                .addCommand( "ls /galdevio-missing" ).addCommand( "sleep 5 &" ).syncExec();
        // If the batch waited for "sleep 5 &", it would last at least 1 s plus 5 s, so under 4000
        // ms shows it ended after about 1 s.
        assertTrue( System.currentTimeMillis() - lStart < 4000 );
        // The four events are started, "a b", the ls error line and finished; the sleeps print
        // nothing, and the end marker line is not delivered.
        assertEquals( 4, events.size() );
        assertEquals( Arrays.asList( "started", "a b" ), events.subList( 0, 2 ) );
        // The shell's error output comes back as a reply too.
        assertTrue( events.get( 2 ), events.get( 2 ).contains( "/galdevio-missing" ) );
        assertEquals( "finished", events.get( 3 ) );
        final File[] lScripts = scripts();
        assertEquals( 1, lScripts.length );
        assertTrue( lScripts[ 0 ].canExecute() );
        // Each command is written with its arguments joined by spaces, then a space and a newline,
        // so "echo", "a", "b" becomes "echo a b \n"; the end-marker echo comes last.
        assertEquals( "sleep 1 \necho a b \nls /galdevio-missing \nsleep 5 & \n"
                + "echo \"SHELL COMMAND END\" \n", new String(
                Files.readAllBytes( lScripts[ 0 ].toPath() ), StandardCharsets.UTF_8 ) );
    }
    
    @Test
    public void sendsLinesOneByOneWhenTheCacheDirectoryCannotBeWritten()
            throws Exception
    {
        final Context lApp = RuntimeEnvironment.getApplication();
        // The cache directory is replaced by a subdirectory that nothing creates, so no script can
        // be written there.
        final NacShellCommand lShell = shell( new ContextWrapper( lApp )
        {
            @Override
            public File getCacheDir()
            {
                return new File( lApp.getCacheDir(), "missing" );
            }
        } );
        lShell.setResponseCallBack( recorder );
        // Without an exit line the end marker finishes the batch and is not delivered.
        lShell.addCommand( "echo one" ).syncExec();
        // The next batch gets a shell of its own, and its exit line ends it.
        lShell.addCommand( "echo two" ).addCommand( "exit" )
                .addCommand( "echo three" ).syncExec();
        // Six events from two batches: each batch has its own started and finished, and "three"
        // never appears because exit ends the second shell first.
        assertEquals( Arrays.asList( "started", "one", "finished", "started",
                "two", "finished" ), events );
    }
    
    @Test
    public void finalizeDeletesTheScripts() throws Throwable
    {
        final NacShellCommand lShell = shell( RuntimeEnvironment.getApplication() );
        lShell.setResponseCallBack( recorder );
        lShell.addCommand( "true" ).syncExec();
        lShell.addCommand( "true" ).syncExec();
        // Scripts are not removed after syncExec; two batches leave two files until finalize.
        assertEquals( 2, scripts().length );
        // finalize is called directly, not left to garbage collection, so the deletion can be
        // checked at once.
        lShell.finalize();
        assertEquals( 0, scripts().length );
    }
    
    @Test
    public void waitResponseReturnsWhenItsTimeRunsOut() throws Exception
    {
        final NacShellCommand lShell = shell( RuntimeEnvironment.getApplication() );
        lShell.setResponseCallBack( recorder );
        final long lStart = System.currentTimeMillis();
        lShell.addCommand( "sleep 2" ).asyncExec();
        // With a 2 s sleep and a 200 ms wait, returning well under 1500 ms and without "finished"
        // shows the wait gave up before the batch ended.
        lShell.waitResponse( 200L );
        assertTrue( System.currentTimeMillis() - lStart < 1500 );
        assertFalse( events.contains( "finished" ) );
    }
    
    @Test
    public void syncExecReturnsWithoutACallback() throws Exception
    {
        final NacShellCommand lShell = shell( RuntimeEnvironment.getApplication() );
        // No callback is set here; running on another thread lets a hang show as the thread still
        // alive after the 10 s join.
        final Thread lRun = new Thread( () ->
        {
            try
            {
                lShell.addCommand( "echo x" ).syncExec();
            }
            catch( final Exception lEx )
            {
                throw new RuntimeException( lEx );
            }
        } );
        lRun.start();
        lRun.join( 10000L );
        assertFalse( lRun.isAlive() );
    }
}
