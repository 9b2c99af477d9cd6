package galdevio;

import android.content.Context;

import java.io.IOException;

/**
 * A connection to a command client: a batch is sent between beforeExec and afterExec, and its
 * replies are read back with readResponse.
 */
public interface Transport
{
    /** The context the transport was made with. */
    Context getContext();
    
    /** Whether a script can be written to the app cache directory and run from there. */
    boolean isAvailable();
    
    /** Gets the client ready for a new batch. */
    void beforeExec() throws IOException;
    
    /** Sends one command line, ending in a newline, to the client. */
    void sendCommand( String commandArg ) throws IOException;
    
    /** Ends the batch's input. */
    void close() throws IOException;
    
    /** Called once the batch has been sent and its input closed. */
    void afterExec() throws IOException;
    
    /** Lets the client go; replies not read yet can still be read. */
    void disconnect();
    
    /**
     * The next reply: the first of a batch ends in "Started" and the last in "Finished".
     * 
     * @return the reply, or null while nothing is ready
     */
    String readResponse() throws IOException;
}
