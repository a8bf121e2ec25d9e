/*
 * Reads the command-line options with Apache Commons CLI, turns them into the arguments of a
 * CoreTechWrapper and starts its processing run. Input, output, language and CoreTech name are
 * passed through as given, while the delimiter and LID confidence fall back to defaults when
 * absent. The per-line and FoLiA flags are set just by the presence of their options. An exception
 * thrown while parsing, building the wrapper or running it is reported on standard error, followed
 * by the usage text.
 */
package za.ac.sydario.ctext.runcoretech;

import java.io.File;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import za.ac.sydario.ctext.utils.Language;
import za.ac.sydario.ctext.utils.Utils;

public class Run {
    
    public static void main(String[] args) {
        // Only log4j messages at ERROR level or above are shown for the whole run.
        Logger.getRootLogger().setLevel(Level.ERROR);
        Options opts = new Options();
        Language[] langs = Language.values();
        StringBuilder strBuilder = new StringBuilder();
        // Lists every Language value, NONE included, for the language option's help text; the
        // separator goes only before the second and later codes, so the list has no leading comma.
        for(Language l : langs){
            if(strBuilder.length() > 0){
                strBuilder.append(", ");
            }
            strBuilder.append(l.getISO2());
        }
        
        opts.addOption(Utils.createOption("i","input","Input file or directory",true,true));
        opts.addOption(Utils.createOption("o","output","Output file or directory",true,true));
        opts.addOption(Utils.createOption("l","language",String.format("Language to process:\n\t(%s)",strBuilder.toString()),true,true));
        opts.addOption(Utils.createOption("t","coretech","CoreTech to run: \n\tALL,\n",true,true));

        opts.addOption(Utils.createOption("d","delim","Separator for output file (default: \\t)",false,true));
        opts.addOption(Utils.createOption("c","confidence","Confidence level for LID (default: 0.0)",false,true));
        opts.addOption(Utils.createOption("pl","per_line","Output one token per line (default: false)",false,false));
        opts.addOption(Utils.createOption("x","xml","Write results to folia XML (default: false)",false,false));
        opts.addOption(Utils.createOption("h","help","Get command line options",false,false));
         // automatically generate the help statement
        final HelpFormatter help = new HelpFormatter();
        final CommandLineParser parser = new DefaultParser();
        try {
            final CommandLine cmd = parser.parse(opts, args);
            // Printing the help returns before any option value is read, so no wrapper is built
            // and nothing is processed.
            if(cmd.hasOption("h")){
                help.printHelp("java -jar CTexTCore-2.0.jar",
                "Run one of the CTexTCoretechs on a file or directory", opts, "",true);
                return;  
            }
            
            
            String delimiter = Utils.DELIMITER;
            double confidence = 0.0;
            if(cmd.hasOption("d")){
                delimiter = cmd.getOptionValue("d");
            }
            // A bad confidence only prints a message and the run goes on with 0. For example,
            // "1.5" parses but fails the range check, is reset to 0, and the thrown exception is
            // caught right here. A value such as "abc" fails to parse, so confidence keeps its 0.0
            // default.
            if(cmd.hasOption("c")){
                try{
                    confidence = Double.parseDouble(cmd.getOptionValue("c"));
                    if(confidence < 0 || confidence > 1){
                        confidence = 0;
                        throw new IllegalArgumentException();
                    }
                }catch (Exception e) {
                    System.err.append("Invalid confidence level. Value shouldbe between 0 and 1");      
                }

            }
            // When an option is absent, getOptionValue returns null and the File constructor
            // throws a NullPointerException, which the catch below reports.
            File input = new File(cmd.getOptionValue("i"));
            File output = new File(cmd.getOptionValue("o"));
            CoreTechWrapper wrap = new CoreTechWrapper(input, 
                                                       output, 
                                                       cmd.getOptionValue("l"), 
                                                       cmd.getOptionValue("t"),
                                                       delimiter,
                                                       cmd.hasOption("x"),
                                                       cmd.hasOption("pl"),
                                                       confidence);
            wrap.RunProcess();
        } catch (Exception e) {
            // oops, something went wrong
            System.err.append(e.getMessage());
            System.err.append(Utils.NEW_LINE);      
            
            // The usage text follows every error caught here, whether it comes from parsing, a
            // missing input file or a failed run.
            help.printHelp("java -jar CTexTCore-2.0.jar",
                "Run one of the CTexTCoretechs on a file or directory", opts, "",true);
        }
        
    }
}
