/*
 * Generates one language model on its own thread, so LID can load all languages in parallel. A
 * failed generation leaves getModel returning null.
 */
package za.ac.sydario.ctext.modules;

public class LIDModelTrainer extends LIDRequest {
    
    public LIDModelTrainer(LIDModel model) throws IllegalArgumentException {
        
        // Check the Constructor arguments
        if (model == null) {
            throw new IllegalArgumentException(MODEL_EXCEPTION);
        }
        
        // Set the constructor arguments
        _model = model;
    }
    
    public LIDModel getModel() { return _model; }
    
    @Override
    public void run() {
        try {
            // Any Throwable, errors included, is swallowed here. LID detects the failure by the
            // null model after join.
            _model.generateModel();
        }
        catch (Throwable e) { _model = null; }
    }
    
    
    
    private static final String MODEL_EXCEPTION = "Cannot create LIDModelTrainer instance. LIDModel is null";
    private LIDModel _model = null;
    
}
