package za.ac.sydario.ctext.modules;

public abstract class LIDModel {
    
    /**
     * The length of an n-gram, also used by LIDProcessor as the numerator of the penalty score.
     */
    public static final int N = 6;
    
    /**
     * Generate the model values
     * @throws Exception A general exception that occurs while handling files
     */
    public abstract void generateModel() throws Exception;
    
}
