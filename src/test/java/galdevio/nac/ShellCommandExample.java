package galdevio.nac;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library's start, not a test: runs each ";"-separated line of the system property "commands"
 * through NacShellCommand and prints what comes back. Robolectric supplies the Context:
 * mvn -q test -Dtest=ShellCommandExample -Dcommands="echo hello;ls /"
 */
@RunWith( RobolectricTestRunner.class )
public class ShellCommandExample
{
    @Test
    public void run() throws Exception
    {
        final NacShellCommand lShell = NacShellCommand
                .getNacShellCommandInstance( RuntimeEnvironment.getApplication() );
        if( lShell == null )
        {
            System.out.println( "No shell can be started." );
            return;
        }
        lShell.setResponseCallBack( new NacShellCommand.ShellCommandResponse()
        {
            @Override
            public void onShellCommandResponseStarted( final int exeIdArg )
            {
                System.out.println( "started" );
            }
            
            @Override
            public void onShellCommandResponse( final int exeIdArg,
                    final String responseArg )
            {
                System.out.println( responseArg );
            }
            
            @Override
            public void onShellCommandResponseFinished( final int exeIdArg )
            {
                System.out.println( "finished" );
            }
        } );
        for( final String lLine : System.getProperty( "commands", "" ).split( ";" ) )
        {
            lShell.addCommand( lLine );
        }
        lShell.syncExec();
    }
}
