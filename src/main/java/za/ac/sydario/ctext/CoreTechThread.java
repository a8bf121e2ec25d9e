/*
 * Runs processWithParamData on another thread and keeps its JSON result, reporting through the
 * parameters' progress state: completion on success, or a stored exception and cancellation on any
 * failure.
 */
package za.ac.sydario.ctext;

import org.json.JSONObject;

public class CoreTechThread implements Runnable
{
    private final CoreTech tech;
    private final CoreTechParameters params;
    private JSONObject result;
    
    public CoreTechThread(CoreTech ct, CoreTechParameters ctp)
    {
        tech = ct;
        params = ctp;
    }
    
    @Override
    public void run()
    {
        try
        {
            result = tech.processWithParamData(params);
            // Makes getCompleted true once processing returns.
            params.progress = params.maxProgress;
        }
        catch(Throwable e)
        {
            params.setException(new Exception(e));
        }
    }
    
    public JSONObject getProcessingResult()
    {
        return result;
    }
}
