/*
 * Copies this platform's native CRF library files from the bundled resources into the lib folder
 * below the resource path and loads them with System.load. A static flag records success, so later
 * calls return at once. Windows loads one DLL picked by the JVM's bitness. Other systems load the
 * core library and then the wrapper. Failures are printed to standard error and returned as false.
 */
package za.ac.sydario.ctext.utils;

import com.sun.jna.Platform;

import java.io.File;

/**
 * Loader for the native CRF library
 *
 */
public class CRFLib {

    // Fields
    private static boolean load_lib_complete = false;

    /**
     * Extracts the required native library files and loads them
     * @return True if successfully loaded, otherwise False
     */
    public static boolean extractRequiredLibraryFiles() {

        // Only success short-circuits; after a failure each call copies and loads again.
        if (load_lib_complete)
            return (load_lib_complete);
        try {
            // Initialise
            File path = new File(Utils.getResourcePath(), Utils.LIB_DIRECTORY);
            // Move the lib files
            Utils.moveModelFiles(path, Utils.LIB_DIRECTORY);
            if (Platform.isWindows()) {
                // The property reads "64" on a 64-bit JVM, so any other value selects the 32-bit
                // DLL.
                if (System.getProperty("sun.arch.data.model").contains("64"))
                    path = new File(path.getAbsoluteFile(), "libcrfpp_64.dll");
                else
                    path = new File(path.getAbsoluteFile(), "libcrfpp_86.dll");
                // Load them
                System.load(path.getAbsolutePath());
            } else if (Platform.isMac()) {
                // The core library is loaded before the wrapper, the same order as the Unix
                // branch.
                File temppath = new File(path.getAbsoluteFile(), "libcrfpp.dylib");
                System.load(temppath.getAbsolutePath());
                temppath = new File(path.getAbsoluteFile(), "libWrapCRFPP.dylib");
                System.load(temppath.getAbsolutePath());
            } else {
                File temppath = new File(path.getAbsoluteFile(), "libcrfpp.so");
                System.load(temppath.getAbsolutePath());
                temppath = new File(path.getAbsoluteFile(), "libWrapCRFPP.so");
                System.load(temppath.getAbsolutePath());
            }
            load_lib_complete = true;
        } catch (UnsatisfiedLinkError e) {
            // UnsatisfiedLinkError is an Error, not an Exception, so it needs its own catch to
            // keep a missing or mismatched library from escaping.
            System.err.append(e.toString());
            load_lib_complete = false;
        } catch (Exception e) {
            System.err.append(e.toString());
            load_lib_complete = false;
        }
        return (load_lib_complete);
    }
} // CRFLib
