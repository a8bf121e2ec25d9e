/*
 * Common Thread base for the LID trainer and n-gram processor workers.
 */
package za.ac.sydario.ctext.modules;

public class LIDRequest extends Thread {
    
    public LIDRequest() {
        
    }
    
}
