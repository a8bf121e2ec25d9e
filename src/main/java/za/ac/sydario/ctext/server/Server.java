package za.ac.sydario.ctext.server;

import io.undertow.Undertow;
import io.undertow.UndertowOptions;

import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

import za.ac.sydario.ctext.utils.Utils;

public class Server {
    
    /**
     * Defaults; parseOptions may replace them before the server is built, so they must be read
     * only after it returns.
     */
    private static int PORT = 8080;
    private static int TIMEOUT = 60000;
    private static int THREADS = 8;
    /**
     * Bound to loopback only, so the service cannot be reached from other hosts whatever port is
     * given.
     */
    private static final String HOST = "127.0.0.1";

    /**
     * Entry point into the core technology server.
     * 
     * @param args Command line arguments
     */
    public static void main(String[] args) {
        
        // Parse program parameters
        parseOptions(args);
        
        // Instantiate Undertow server
        var server = Undertow.builder()
                .addHttpListener(PORT, HOST)
                .setWorkerThreads(THREADS)
                .setServerOption(UndertowOptions.IDLE_TIMEOUT, TIMEOUT)
                .setHandler(new CoreRequestHandler()).build();
        
        // Start accepting requests
        server.start();
    }
    
    /**
     * Parses program command line options.
     * 
     * @param args program parameters
     */
    private static void parseOptions(String[] args) {
        try {
            // Create instance of Options    
            var opts = new Options(); 
            
            // Create option for port
            opts.addOption(Utils.createOption("p", "port", "Service port", false, true));
        
            // Create option for timout
            opts.addOption(Utils.createOption("t", "timeout", "Timeout", false, true));
            
            // Create option for number of threads
            opts.addOption(Utils.createOption("tr", "threads", "Number of worker threads", false, true));
            
            // Create parser and parse input arguments
            CommandLineParser parser = new DefaultParser();
            // A parse error leaves every default in place. A non-numeric value, however, throws
            // NumberFormatException, which is not caught here.
            var cmd = parser.parse(opts, args);
            
            // Get the argument values
            int port = Integer.parseInt(cmd.getOptionValue('p', Integer.toString(PORT)));
            int timeout = Integer.parseInt(cmd.getOptionValue('t', Integer.toString(TIMEOUT)));
            int threads = Integer.parseInt(cmd.getOptionValue("tr", Integer.toString(THREADS)));
            
            // Update the global variable
            if (port > 0) PORT = port;
            if (timeout > 0) TIMEOUT = timeout;
            // Zero or negative values are ignored and the default is kept; the thread count is
            // capped at 256.
            if (threads > 0) THREADS = Math.min(threads, 256);
            
        } 
        catch (ParseException ex) {
            // Do nothing
        }
    }
}
